/*
 * Shows the user's library. LibraryViewModel turns the repository's watched count, watched list
 * and watchlist flows into StateFlows. LibraryScreen collects them and uses a tab to choose which
 * list fills an adaptive poster grid, with a message when that list is empty. Opening a title and
 * signing out are passed up as callbacks, so navigation stays with the caller.
 */
package com.ralmeria.app.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeria.app.containerFactory
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.repository.LibraryRepository
import com.ralmeria.app.ui.components.MessageState
import com.ralmeria.app.ui.components.PosterCard
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class LibraryViewModel(library: LibraryRepository) : ViewModel() {
    /**
     * Eager sharing starts all three collections when the view model is created, so switching tabs
     * shows a list that is already loaded. Until the repository first emits, 0 and the empty lists
     * are what the screen shows.
     */
    val watchedCount = library.watchedCount().stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val watched = library.watched().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val watchlist = library.watchlist().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    companion object {
        val factory = containerFactory { LibraryViewModel(it.libraryRepository) }
    }
}

@Composable
fun LibraryScreen(
    onOpenDetail: (Media) -> Unit,
    onSignOut: () -> Unit,
    viewModel: LibraryViewModel = viewModel(factory = LibraryViewModel.factory),
) {
    // Collection pauses while the screen is below the started state, but the StateFlows keep their
    // last values, so the screen resumes with current data.
    val count by viewModel.watchedCount.collectAsStateWithLifecycle()
    val watched by viewModel.watched.collectAsStateWithLifecycle()
    val watchlist by viewModel.watchlist.collectAsStateWithLifecycle()
    // Tab 0 is Watched and 1 is Watchlist. rememberSaveable keeps the choice across configuration
    // changes and process recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Only tab 0 selects the watched list, and any other value falls through to the watchlist.
    val items = if (tab == 0) watched else watchlist
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Library", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                // The count comes from its own flow, not from watched.size. The header and the
                // grid can therefore disagree briefly while one flow has emitted and the other has
                // not.
                Text("$count watched", style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
        TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.background) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Watched") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Watchlist") })
        }
        // The heading depends on the selected tab, and the explanation line is the same for both
        // tabs.
        if (items.isEmpty()) {
            MessageState(
                Icons.Outlined.VideoLibrary,
                if (tab == 0) "Nothing watched yet" else "Your watchlist is empty",
                "Titles you mark on their detail page show up here.",
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The key joins media type with tmdbId, so a movie and a series sharing a number
                // do not collide.
                items(items, key = { "${it.mediaType}-${it.tmdbId}" }) {
                    // The card and the click callback get the converted Media, while the progress
                    // shown comes from the library item itself.
                    PosterCard(it.toMedia(), onOpenDetail, Modifier, progress = it.progress)
                }
            }
        }
    }
}

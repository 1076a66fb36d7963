/*
 * Searches as the user types. SearchViewModel keeps the query as Compose state and turns each
 * trimmed change into a search whose outcome it publishes as a StateFlow. SearchScreen writes the
 * text field into that query and shows a prompt, an error, an empty message or a poster grid
 * depending on the outcome.
 */
package com.ralmeria.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeria.app.containerFactory
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.repository.MediaRepository
import com.ralmeria.app.ui.components.MessageState
import com.ralmeria.app.ui.components.PosterCard
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModel(repository: MediaRepository) : ViewModel() {
    /**
     * The text field writes this on every keystroke, and the results flow reads it, so both always
     * work from the same query.
     */
    var query by mutableStateOf("")

    /** Null for a blank query, else the search's result. */
    val results = snapshotFlow { query.trim() }
        .mapLatest { q -> if (q.isEmpty()) null else runCatching { repository.search(q) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    companion object {
        val factory = containerFactory { SearchViewModel(it.mediaRepository) }
    }
}

@Composable
fun SearchScreen(onOpenDetail: (Media) -> Unit, viewModel: SearchViewModel = viewModel(factory = SearchViewModel.factory)) {
    val results by viewModel.results.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = viewModel.query,
            onValueChange = { viewModel.query = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("Search movies and series") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
        )
        // found is null both for a blank query and for a failed search, so the when checks results
        // first to tell the two apart.
        val found = results?.getOrNull()
        when {
            results == null -> MessageState(Icons.Filled.Search, "Search", "Type a title to find movies and series.")
            found == null -> MessageState(
                Icons.Outlined.CloudOff, "Search failed", results?.exceptionOrNull()?.message.orEmpty(),
            )
            // The message reads the current query, which can already be newer than the one that
            // produced this empty list.
            found.isEmpty() -> MessageState(Icons.Outlined.SearchOff, "No results", "Nothing matches \"${viewModel.query.trim()}\".")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // This uses the same type-and-id key as the home rows, so the grid also rejects a
                // result list that repeats a title.
                items(found, key = { "${it.mediaType}-${it.id}" }) { PosterCard(it, onOpenDetail, Modifier) }
            }
        }
    }
}

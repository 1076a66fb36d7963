/*
 * Shows one title's detail page and lets the user mark it watched, add it to the watchlist or
 * change the watched date. DetailViewModel loads the detail once into a Result held in a
 * StateFlow, and mirrors the title's library entry from LibraryRepository. DetailScreen chooses
 * loading, error or content from that Result. DetailContent draws the page and sends chip and date
 * actions back through the ViewModel, which writes to the library without reporting failures.
 */
package com.ralmeria.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralmeria.app.containerFactory
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.model.MediaDetail
import com.ralmeria.app.data.remote.ImageUrl
import com.ralmeria.app.data.repository.LibraryRepository
import com.ralmeria.app.data.repository.MediaRepository
import com.ralmeria.app.ui.components.LoadingState
import com.ralmeria.app.ui.components.MessageState
import com.ralmeria.app.ui.player.BackIcon
import com.ralmeria.app.ui.theme.Star
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Both flows start eagerly in viewModelScope. Loading therefore begins when the ViewModel is
 * created, and the values outlive recomposition and configuration changes.
 */
class DetailViewModel(id: Int, type: String, media: MediaRepository, private val library: LibraryRepository) : ViewModel() {
    /** Null while loading. */
    val detail = flow { emit(runCatching { media.detail(id, type) }) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Null until observe first emits; the chips treat null as neither watched nor on the
     * watchlist.
     */
    val item = library.observe(id, type).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Each action hands the whole Media to LibraryRepository; the chips then change through item,
     * not through a return value.
     */
    fun toggleWatched(media: Media) = write { library.toggleWatched(media) }
    fun toggleWatchlist(media: Media) = write { library.toggleWatchlist(media) }
    fun setWatchedDate(media: Media, millis: Long) = write { library.setWatchedDate(media, millis) }

    /**
     * Failures are swallowed, so no write error ever reaches the UI.
     */
    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch { runCatching { block() } }
    }

    companion object {
        /**
         * Captures id and type so the container-backed factory can pass them to the constructor.
         */
        fun factory(id: Int, type: String) = containerFactory {
            DetailViewModel(id, type, it.mediaRepository, it.libraryRepository)
        }
    }
}

/**
 * By default the ViewModel comes from the factory for this id and type.
 */
@Composable
fun DetailScreen(
    id: Int,
    type: String,
    onBack: () -> Unit,
    onTrailer: (String) -> Unit,
    onPlay: (String, Int, Int) -> Unit,
    viewModel: DetailViewModel = viewModel(factory = DetailViewModel.factory(id, type)),
) {
    val detail by viewModel.detail.collectAsStateWithLifecycle()
    // Copying the delegated value into a local lets the when branches below smart-cast it.
    val loaded = detail
    when {
        loaded == null -> LoadingState()
        // A failed load still offers the back button; the message is the exception's own, or empty
        // when it has none.
        loaded.isFailure -> Column {
            IconButton(onClick = onBack) { BackIcon() }
            MessageState(Icons.Outlined.CloudOff, "Couldn't load", loaded.exceptionOrNull()?.message.orEmpty())
        }
        else -> DetailContent(loaded.getOrThrow(), viewModel, onBack, onTrailer, onPlay)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailContent(
    detail: MediaDetail,
    viewModel: DetailViewModel,
    onBack: () -> Unit,
    onTrailer: (String) -> Unit,
    onPlay: (String, Int, Int) -> Unit,
) {
    // Taken once from the detail; every action below passes this same Media.
    val media = detail.toMedia()
    val item by viewModel.item.collectAsStateWithLifecycle()
    // Plain remember, so the date dialog closes after a configuration change.
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box {
            AsyncImage(
                model = ImageUrl.backdrop(media.backdropPath ?: media.posterPath),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the image inside the Box, so the button sits over the backdrop's
            // top-left corner.
            IconButton(onClick = onBack) { BackIcon() }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(media.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = Star)
                // The score is formatted with one decimal in the default locale, so 7.84 becomes
                // 7.8. The year part is left out when year is null.
                Text("  %.1f".format(media.voteAverage) + (media.year?.let { "   •   $it" } ?: ""))
            }
            if (detail.genres.isNotEmpty()) Text(detail.genres.joinToString(" · "), color = MaterialTheme.colorScheme.primary)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // numberOfSeasons is 1 for a movie, so the play callback always gets a season
                // count.
                Button(onClick = { onPlay(media.mediaType, media.id, detail.numberOfSeasons) }) {
                    Icon(Icons.Filled.PlayArrow, null)
                    Text("Play")
                }
                detail.trailerKey?.let { key -> OutlinedButton(onClick = { onTrailer(key) }) { Text("Trailer") } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FilterChip(item?.isWatched == true, { viewModel.toggleWatched(media) }, { Text("Watched") })
                FilterChip(item?.isWatchlist == true, { viewModel.toggleWatchlist(media) }, { Text("Watchlist") })
            }
            // Read into a local so the null check can smart-cast watchedAt. The row shows only for
            // a watched title that has a stored time.
            val watchedAt = item?.watchedAt
            if (item?.isWatched == true && watchedAt != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // DATE formats in UTC, matching the UTC-midnight millis the date picker
                    // produces, so the day shown is the day picked.
                    Text("Watched on " + DATE.format(Instant.ofEpochMilli(watchedAt)), Modifier.weight(1f))
                    TextButton(onClick = { picking = true }) { Text("Change date") }
                }
            }
            Text(media.overview, style = MaterialTheme.typography.bodyMedium)
            if (detail.cast.isNotEmpty()) Text("Cast", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // Kept outside the padded column so the row reaches the screen edges; contentPadding lines
        // the first card up with the text above.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(detail.cast) { member ->
                Column(Modifier.width(88.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Profiles reuse the poster size. A null profile path gives a null model, and
                    // only the surface-variant circle is drawn.
                    AsyncImage(
                        model = ImageUrl.poster(member.profilePath),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                        contentScale = ContentScale.Crop,
                    )
                    Text(member.name, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text(member.character, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    if (picking) {
        // Created only while the dialog is shown, so each opening starts from the current watched
        // time.
        val state = rememberDatePickerState(initialSelectedDateMillis = item?.watchedAt)
        // OK writes only when a day is selected; OK, Cancel and an outside dismiss all close the
        // dialog.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { viewModel.setWatchedDate(media, it) }
                    picking = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
}

/**
 * Shows the day, short month name and four-digit year in the default locale, fixed to UTC, because
 * DatePicker's selected millis are midnight UTC of the picked day.
 */
private val DATE = DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneOffset.UTC)

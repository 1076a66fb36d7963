/*
 * Draws the home screen's titled poster rows. RailRow takes one rail from a HomeFeed by position,
 * and RecentlyWatchedRow converts library entries to Media. Both pass a title and a media list to
 * the private MediaRow, whose PosterCards report taps through the shared onMediaClick callback.
 */
package com.ralmeria.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeria.app.data.model.HomeFeed
import com.ralmeria.app.data.model.LibraryItem
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.ui.components.PosterCard

@Composable
fun RailRow(home: HomeFeed, index: Int, onMediaClick: (Media) -> Unit) {
    // index must be a valid position in home.rails, because an out-of-range index throws instead
    // of drawing nothing.
    val rail = home.rails[index]
    MediaRow(rail.title, rail.items, onMediaClick)
}

@Composable
fun RecentlyWatchedRow(recent: List<LibraryItem>, onMediaClick: (Media) -> Unit) {
    // An empty list still draws the heading with an empty row under it.
    MediaRow("Recently Watched", recent.map { it.toMedia() }, onMediaClick)
}

/** A title over a horizontal row of poster cards. */
@Composable
private fun MediaRow(title: String, items: List<Media>, onMediaClick: (Media) -> Unit) {
    Column {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key joins media type and id, for example "movie-101", so a movie and a series
            // with the same number stay distinct. LazyRow rejects duplicate keys, so one title
            // listed twice in a row would throw.
            items(items, key = { "${it.mediaType}-${it.id}" }) { PosterCard(it, onMediaClick) }
        }
    }
}

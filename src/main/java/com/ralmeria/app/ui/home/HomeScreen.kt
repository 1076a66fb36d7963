/*
 * Renders the home screen in Compose by collecting two flows from HomeViewModel: the home load
 * state and the recently watched items. It then shows a loading view, an error message or the
 * tabbed content. On success, a remembered tab index picks the movies or series data. That data
 * feeds a lazy list holding an optional featured hero, a recently watched row and one rail per
 * entry in the chosen data's rails. The brand header and tab row sit above the list, so they do
 * not scroll, and every media click goes up through onMediaClick to the caller.
 */
package com.ralmeria.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralmeria.app.data.model.LibraryItem
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.remote.ImageUrl
import com.ralmeria.app.ui.components.LoadingState
import com.ralmeria.app.ui.components.MessageState
import com.ralmeria.app.ui.theme.Gold
import com.ralmeria.app.ui.theme.Star

/** Home: featured hero, Recently Watched, horizontal rails, and a Movies/Series tab split. */
@Composable
fun HomeScreen(
    onMediaClick: (Media) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory)
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen does not pull updates while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val recent by viewModel.recent.collectAsStateWithLifecycle()
    // Binding the state to s lets it smart-cast, so s.message and the Success fields can be read;
    // the recent list is used only in the Success branch.
    when (val s = state) {
        is HomeUiState.Loading -> LoadingState(modifier)
        is HomeUiState.Error -> MessageState(Icons.Outlined.CloudOff, "Couldn't load", s.message, modifier)
        is HomeUiState.Success -> HomeTabs(s, recent, onMediaClick, modifier)
    }
}

@Composable
private fun HomeTabs(
    data: HomeUiState.Success,
    recent: List<LibraryItem>,
    onMediaClick: (Media) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps the tab choice across recompositions but not after the composable leaves the
    // composition, since it is not saveable state.
    var selected by remember { mutableIntStateOf(0) }
    // Only 0 selects movies; any other index, which in practice is 1 from the second tab, selects
    // series.
    val home = if (selected == 0) data.movies else data.series
    Column(modifier = modifier.fillMaxSize()) {
        BrandHeader()
        TabRow(
            selectedTabIndex = selected,
            containerColor = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.primary
        ) {
            Tab(selected = selected == 0, onClick = { selected = 0 }, text = { Text("Movies") })
            Tab(selected = selected == 1, onClick = { selected = 1 }, text = { Text("Series") })
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The hero item exists only when featured is non-null; its key includes mediaType, so
            // a movie and a series that share an id still get different keys.
            home.featured?.let { featured ->
                item(key = "featured-${featured.mediaType}-${featured.id}") {
                    FeaturedHero(media = featured, onClick = onMediaClick)
                }
            }
            // The recently watched row does not depend on the tab, so it appears in both Movies
            // and Series while the list is non-empty.
            if (recent.isNotEmpty()) {
                item(key = "recently-watched") { RecentlyWatchedRow(recent, onMediaClick) }
            }
            // Keys include the tab index, so rail 2 is "rail-0-2" under Movies and "rail-1-2"
            // under Series, and switching tabs does not reuse one tab's rail items for the other.
            // RailRow gets the whole data plus the index instead of a rail.
            items(home.rails.size, key = { "rail-$selected-$it" }) { index ->
                RailRow(home, index, onMediaClick)
            }
        }
    }
}

@Composable
private fun BrandHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 32dp square with 9dp rounded corners, filled with the theme's primary color, holds a
        // single centered letter.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "H",
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Text(
            text = "RalmeRia",
            modifier = Modifier.padding(start = 10.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }
}

/** Full-width rounded hero card with a gradient + metadata overlay. */
@Composable
internal fun FeaturedHero(media: Media, onClick: (Media) -> Unit) {
    // padding comes before clip, so the rounded corners sit inside the margin; aspectRatio sets
    // height from width, so a 328dp-wide card is 205dp tall; clickable follows clip, so the touch
    // ripple keeps to the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .aspectRatio(1.6f)
            .clickable { onClick(media) },
        contentAlignment = Alignment.TopStart
    ) {
        // When backdropPath is null, the poster path is passed to ImageUrl.backdrop in its place.
        AsyncImage(
            model = ImageUrl.backdrop(media.backdropPath ?: media.posterPath),
            contentDescription = media.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Box draws children in order, so this gradient lies over the image, transparent at the
        // top and passing through color stops at 0.55 and 1 behind the text.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to Color(0x66000000),
                    1f to Color(0xF20B0B0F)
                )
            )
        )
        // align overrides the Box's TopStart alignment for this column only, placing the text
        // block at the bottom-left.
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(18.dp)) {
            Text(
                "FEATURED",
                color = Gold,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                media.title,
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineMedium
            )
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Star, null, Modifier.size(15.dp), tint = Star)
                // %.1f rounds to one decimal using the default locale, so 7.46 shows as 7.5, or
                // 7,5 where a decimal comma is used; the leading spaces separate it from the star.
                Text(
                    "  %.1f".format(media.voteAverage),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge
                )
                // The separator and year appear only when year is non-null.
                media.year?.let {
                    Text(
                        "   •   $it",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}

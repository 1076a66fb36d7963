/*
 * Draws one title as a clickable card: the poster at 2:3, an optional progress bar, then the
 * title. The modifier sets the card's width, 112 dp by default, and the image fills that width.
 */
package com.ralmeria.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.remote.ImageUrl

/** The poster card that rails, search results and library lists share; progress is in percent. */
@Composable
fun PosterCard(media: Media, onClick: (Media) -> Unit, modifier: Modifier = Modifier.width(112.dp), progress: Double? = null) {
    // The click reports the same Media that was passed in.
    Column(modifier.clickable { onClick(media) }) {
        // A null poster path gives a null model, leaving only the rounded surface-variant
        // background; that background also shows while the image loads.
        AsyncImage(
            model = ImageUrl.poster(media.posterPath),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        // Percent becomes a fraction clamped to 0..1: 45.0 gives 0.45, 130 gives 1, and a negative
        // value gives 0. With progress null, no bar is drawn.
        progress?.let {
            LinearProgressIndicator(
                progress = { (it / 100).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
        // Long titles stop at two lines with an ellipsis.
        Text(
            media.title,
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

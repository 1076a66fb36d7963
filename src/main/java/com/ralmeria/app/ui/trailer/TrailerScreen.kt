/*
 * Shows a trailer on a black screen: a back button above a 16:9 WebView that loads the embed page
 * for the given key. AndroidView's factory creates the WebView once, and onRelease destroys it
 * when it leaves composition, which DetailTest checks after pressing back.
 */
package com.ralmeria.app.ui.trailer

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.ralmeria.app.ui.player.BackIcon

/** Plays the trailer's YouTube video key in a WebView. */
@Composable
fun TrailerScreen(key: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        IconButton(onClick = onBack) { BackIcon() }
        AndroidView(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript is enabled for the embedded player, and autoplay is allowed
                    // without a user gesture.
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // A plain WebViewClient keeps link loads inside this WebView instead of
                    // handing them to another app.
                    webViewClient = WebViewClient()
                    // The key is appended as is, so key "gh-trailer01" loads the embed URL ending
                    // in "/embed/gh-trailer01".
                    loadUrl("https://www.youtube.com/embed/$key")
                }
            },
            onRelease = { it.destroy() },
        )
    }
}

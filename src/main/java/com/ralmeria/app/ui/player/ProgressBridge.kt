package com.ralmeria.app.ui.player

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge through which the embed page reports playback progress
 * and readiness. Negative values mean "unknown" and are passed on as null;
 * season and episode arrive as strings and are parsed to numbers if possible.
 */
internal class ProgressBridge(
    private val onEvent: (
        progress: Double?,
        position: Double?,
        duration: Double?,
        season: Int?,
        episode: Int?,
    ) -> Unit,
    private val onPageReady: () -> Unit,
) {
    /**
     * Any negative number means unknown; NaN also fails the >= 0 check and becomes null.
     */
    @JavascriptInterface
    fun onProgress(
        progress: Double,
        position: Double,
        duration: Double,
        season: String,
        episode: String,
    ) {
        // Season and episode strings that do not parse as integers become null, e.g. "3" gives 3
        // and "S3" gives null.
        onEvent(
            if (progress >= 0) progress else null,
            if (position >= 0) position else null,
            if (duration >= 0) duration else null,
            season.toIntOrNull(),
            episode.toIntOrNull(),
        )
    }

    @JavascriptInterface
    fun onReady() {
        onPageReady()
    }
}

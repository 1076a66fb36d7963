/*
 * Drives the player end to end under Robolectric: it opens a series as guest and switches server
 * and episode while watching the URL that the WebView's page embeds. It then feeds a progress
 * event through the page's JavaScript bridge, and finally leaves and reopens the player to check
 * that the saved position is resumed.
 */
package com.ralmeria.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ralmeria.app.config.Servers
import com.ralmeria.app.ui.player.ProgressBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1400dp")
class PlayerTest : AppTest() {
    private fun loadedPage() = webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()

    /**
     * The URL sits HTML-escaped inside a src attribute of the loaded page, so each & is matched as
     * &amp;.
     */
    private fun waitForPlayerUrl(url: String) = rule.waitUntil(15_000) { "src=\"${url.replace("&", "&amp;")}\"" in loadedPage() }

    private fun play() {
        click("Play")
        waitForText("Now Playing")
    }

    @Test
    fun playerSwitchesServerAndEpisodeRecordsProgressAndResumes() {
        signInAsGuest()
        click("Series")
        waitForText("Northbound")
        rule.onAllNodesWithText("Northbound")[0].performClick()
        waitForText("The crew of a night train keeps the passengers' secrets.")
        play()
        waitForPlayerUrl(Servers.buildUrl("tv", 201, 1, 1, 0))

        click("Server 1")
        rule.onAllNodesWithText("Server 2")[0].performClick()
        // The second Increase control is the episode one, as the wait for E2 shows.
        rule.onAllNodesWithContentDescription("Increase")[1].performClick()
        waitForText("E2")
        waitForPlayerUrl(Servers.buildUrl("tv", 201, 1, 2, 1))

        click("Server 2")
        rule.onAllNodesWithText("Server 1")[0].performClick()
        waitForPlayerUrl(Servers.buildUrl("tv", 201, 1, 2, 0))
        rule.waitForIdle()
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidProgress") as ProgressBridge
        // The blank season and episode reach the callback as null.
        bridge.onProgress(40.0, 125.7, 314.0, "", "")
        rule.waitUntil(15_000) { runBlocking { container.libraryRepository.getProgress("tv", 201) }?.position == 125.7 }

        // The view is held before Back so that its destroy can be checked after the screen closes.
        val playerView = webView()!!
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("The crew of a night train keeps the passengers' secrets.")
        assertTrue(shadowOf(playerView).wasDestroyCalled())
        play()
        // Resuming appends the saved position 125.7 as whole seconds, progress=125.
        waitForPlayerUrl(Servers.buildUrl("tv", 201, 1, 2, 0) + "&progress=125")
    }
}

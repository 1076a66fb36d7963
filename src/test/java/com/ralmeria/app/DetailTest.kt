/*
 * Exercises the detail screen on a tall 411 by 1400 dp display, so more of the page fits on screen
 * at once. Cast names appear, the Watchlist and Watched toggles reach the backend, the trailer
 * loads in a WebView that is destroyed on back, and a title the catalogue does not know shows the
 * error state.
 */
package com.ralmeria.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ralmeria.app.data.model.Media
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1400dp")
class DetailTest : AppTest() {
    private fun openFeaturedMovie() {
        signInAsGuest()
        waitForText("FEATURED")
        // [0] takes the first match, because the title can appear on more than one node of the
        // home screen.
        rule.onAllNodesWithText("The Glass Harbour")[0].performClick()
        waitForText("A lighthouse keeper finds a ship that sailed in from the future.")
    }

    @Test
    fun detailShowsCastAndItsTogglesReachTheBackend() {
        openFeaturedMovie()
        waitForText("Mara Ellison")
        waitForText("Captain Hale")
        click("Watchlist")
        click("Watched")
        // Matching "Watched on" as a substring ignores whatever follows the label.
        waitForText("Watched on", substring = true)
        // The taps write to the backend in the background, so a fresh container is polled until
        // both lists hold exactly id 101.
        rule.waitUntil(15_000) {
            val library = libraryFromBackend()
            runBlocking { library.watched().first().map { it.tmdbId } == listOf(101) && library.watchlist().first().map { it.tmdbId } == listOf(101) }
        }
    }

    @Test
    fun trailerPlaysTheFirstYouTubeTrailerInAWebView() {
        openFeaturedMovie()
        click("Trailer")
        rule.waitUntil(15_000) { webView() != null }
        val trailerView = webView()!!
        // shadowOf reads Robolectric's record of the WebView, so the loaded URL is checked without
        // any network.
        assertEquals("https://www.youtube.com/embed/gh-trailer01", shadowOf(trailerView).lastLoadedUrl)
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("A lighthouse keeper finds a ship that sailed in from the future.")
        // trailerView was taken before going back, so this checks that same instance after it left
        // composition.
        assertTrue(shadowOf(trailerView).wasDestroyCalled())
    }

    @Test
    fun unknownTitleShowsTheErrorState() {
        waitForText("Continue as guest")
        // Signed in and written in one go, so the app's own refresh after sign-in already sees the row.
        runBlocking {
            container.authRepository.signInAnonymously()
            // Id 999 has no catalogue entry, so opening it from Recently Watched must show the
            // error with a 404 status.
            container.libraryRepository.recordWatch(Media(999, "movie", "Lost Reel", null, null, "", 0.0, null, null))
        }
        waitForText("Recently Watched")
        rule.onAllNodesWithText("Lost Reel")[0].performClick()
        waitForText("Couldn't load")
        waitForText("404", substring = true)
    }
}

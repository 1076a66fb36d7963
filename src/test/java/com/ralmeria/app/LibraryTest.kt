/*
 * Exercises the library screen and LibraryRepository against BackendStub. Both tabs show recorded
 * titles, and a restart reads the same lists back. A title's watch and watchlist rows merge into
 * one item on refresh, and unwatching removes the watched row and its progress. A failed refresh
 * leaves the loaded lists in place.
 */
package com.ralmeria.app

import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.repository.AuthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1400dp")
class LibraryTest : AppTest() {
    /**
     * Only id, type and title of these two titles are checked below: 102 as a movie and 202 as a
     * series.
     */
    private val orchard = Media(102, "movie", "Midnight Orchard", "/orchard.jpg", null, "", 8.4, "2021", "es")
    private val bureau = Media(202, "tv", "The Quiet Bureau", "/bureau.jpg", null, "", 8.7, "2020", "en")

    @Test
    fun libraryShowsEachTabAndTheSameLibraryAfterARestart() {
        waitForText("Continue as guest")
        // Signed in and written in one go, so the app's own refresh after sign-in already sees the rows.
        runBlocking {
            container.authRepository.signInAnonymously()
            container.libraryRepository.recordWatch(orchard)
            container.libraryRepository.toggleWatchlist(bureau)
        }
        click("Library")
        // One recorded watch gives the header text "1 watched".
        waitForText("1 watched")
        waitForText("Midnight Orchard")
        click("Watchlist")
        waitForText("The Quiet Bureau")

        val restarted = libraryFromBackend()
        runBlocking {
            assertEquals(listOf("Midnight Orchard"), restarted.watched().first().map { it.title })
            assertEquals(listOf("The Quiet Bureau"), restarted.watchlist().first().map { it.title })
        }
    }

    @Test
    fun refreshMergesBothTablesAndUnwatchingDeletesTheRow() = runBlocking {
        container.authRepository.state.first { it == AuthState.SignedOut }
        container.authRepository.signInAnonymously()
        val library = container.libraryRepository
        // Records a watch with progress 40.0 and then adds the same series to the watchlist,
        // giving one title both kinds of row.
        library.recordWatch(bureau, season = 2, episode = 3, progress = 40.0, position = 125.0)
        library.toggleWatchlist(bureau)

        // Read through a fresh container, the single item for 202 must carry both flags, the
        // progress and a watched time, which shows that refresh merges the two rows.
        val merged = libraryFromBackend().observe(202, "tv").first()
        assertNotNull(merged)
        assertTrue(merged!!.isWatched && merged.isWatchlist)
        assertEquals(40.0, merged.progress)
        assertNotNull(merged.watchedAt)

        // Toggling an already watched title unmarks it. The watchlist row must stay, and
        // getProgress must then return null.
        library.toggleWatched(bureau)
        val after = libraryFromBackend()
        assertEquals(emptyList<Any>(), after.watched().first())
        assertEquals(listOf(202), after.watchlist().first().map { it.tmdbId })
        assertEquals(null, library.getProgress("tv", 202))

        // Signed out from another start: the next refresh fails and the shown library stays.
        AppContainer(rule.activity).authRepository.apply { state.first { it is AuthState.SignedIn } }.signOut()
        // isFailure only asserts that refresh threw, and the next line checks that the failure
        // left the loaded watchlist untouched.
        assertTrue(runCatching { library.refresh() }.isFailure)
        assertEquals(listOf(202), library.watchlist().first().map { it.tmdbId })
    }
}

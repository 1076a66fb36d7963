/*
 * Base for Robolectric tests that run the real MainActivity. A class-level hook points the app's
 * configuration at CatalogueStub and BackendStub through system properties before the activity
 * rule creates the activity, and each test clears the saved session afterwards. Helpers wait for
 * and click text, rebuild an AppContainer to read state as a fresh start would, find a WebView in
 * the view tree, and sign in as a guest.
 */
package com.ralmeria.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.ralmeria.app.data.repository.AuthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import stubs.CatalogueStub

/** Starts both stand-ins once and points the app's four settings at them. */
object StandIns {
    const val CATALOGUE_KEY = "catalogue-test-key"
    private var started = false

    fun start() {
        // The started flag makes repeat calls from every test class do nothing, so each stub is
        // created and the properties are set only once.
        if (started) return
        started = true
        // The catalogue stub is built with the same key the app is given. A test can then set the
        // key property to another value and see the catalogue refuse it.
        System.setProperty("ralmeria.tmdb.url", CatalogueStub(CATALOGUE_KEY).url)
        System.setProperty("ralmeria.tmdb.key", CATALOGUE_KEY)
        System.setProperty("ralmeria.supabase.url", BackendStub("backend-anon-key").url)
        System.setProperty("ralmeria.supabase.key", "backend-anon-key")
    }
}

/** The real MainActivity against the stand-ins; each test starts signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val container get() = ApplicationProvider.getApplicationContext<RalmeRiaApp>().container

    @After
    fun forgetSession() = runBlocking { container.sessionStore.clear() }

    /**
     * Polls for up to 15 seconds until at least one node shows the text. substring = true matches
     * part of a node's text, for example "401" inside a longer error.
     */
    fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** A new start of the app with the saved session: its library as the backend holds it. */
    fun libraryFromBackend() = runBlocking {
        // The new container restores the saved session on its own. Waiting for SignedIn before
        // refresh makes the refresh run under that session, and the returned repository is this
        // fresh one, not the app's.
        val fresh = AppContainer(rule.activity)
        fresh.authRepository.state.first { it is AuthState.SignedIn }
        fresh.libraryRepository.apply { refresh() }
    }

    /**
     * Searches depth first from the window's decor view and returns the view itself if it is a
     * WebView, else the first match among its children, or null.
     */
    fun webView(view: View = rule.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    fun signInAsGuest() {
        waitForText("Continue as guest")
        click("Continue as guest")
        // Trending is a home rail title, so seeing it means sign-in finished and the home feed
        // loaded.
        waitForText("Trending")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}

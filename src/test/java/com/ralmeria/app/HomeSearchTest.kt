/*
 * Exercises the home feed on both tabs, the error state when the catalogue refuses the key, and
 * search from partial text to a detail page and back.
 */
package com.ralmeria.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1400dp")
class HomeSearchTest : AppTest() {
    @Test
    fun homeShowsFeaturedAndRailsOnBothTabs() {
        signInAsGuest()
        waitForText("The Glass Harbour")
        listOf("FEATURED", "Trending", "Popular", "Top Rated", "Midnight Orchard").forEach { waitForText(it) }
        // Series switches home to the tv feed, whose featured title and rails differ from the
        // movie ones.
        click("Series")
        waitForText("Northbound")
        listOf("Trending", "Top Rated", "The Quiet Bureau").forEach { waitForText(it) }
    }

    @Test
    fun homeSaysCouldNotLoadWhenTheKeyIsRefused() {
        // The key is changed before sign-in, so the home load uses it and gets a 401. finally
        // restores it so later tests see the right key.
        System.setProperty("ralmeria.tmdb.key", "wrong-key")
        try {
            click("Continue as guest")
            waitForText("Couldn't load")
            waitForText("401", substring = true)
        } finally {
            System.setProperty("ralmeria.tmdb.key", StandIns.CATALOGUE_KEY)
        }
    }

    @Test
    fun searchFindsATitleFromPartOfItsNameAndOpensIt() {
        signInAsGuest()
        click("Search")
        waitForText("Type a title to find movies and series.")
        // Upper-case partial text must still find "Midnight Orchard", so the test expects matching
        // that ignores case and accepts part of a title.
        rule.onNode(hasSetTextAction()).performTextInput("ORCH")
        waitForText("Midnight Orchard")
        rule.onAllNodesWithText("Midnight Orchard")[0].performClick()
        waitForText("Three sisters guard an orchard that only blooms at night.")
        waitForText("Fantasy")
        rule.onNodeWithContentDescription("Back").performClick()
        // The view model keeps "ORCH" in the field after going back, and performTextInput appends,
        // so the query becomes "ORCHzzz", which matches nothing.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("No results")
    }
}

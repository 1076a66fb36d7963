/*
 * Checks two pure rules the player relies on: how Servers.buildUrl chooses between a server's
 * template, its base URL and the first server, and how ProgressBridge turns raw values from the
 * page into nullable ones before passing them to its two callbacks.
 */
package com.ralmeria.app

import com.ralmeria.app.config.Servers
import com.ralmeria.app.ui.player.ProgressBridge
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun buildUrlPicksTemplateBaseOrFirstServer() {
        // Server 2's tv template wins; its movie URL is base plus query.
        assertEquals("https://cinesrc.st/embed/tv/5?s=1&e=2&color=%23e50914", Servers.buildUrl("tv", 5, 1, 2, 1))
        assertEquals("https://cinesrc.st/embed/movie/5?color=%23e50914", Servers.buildUrl("movie", 5, 1, 2, 1))
        // Server 1 has no template: base + id/season/episode + query for tv, base + id + query otherwise.
        assertEquals(
            "https://player.videasy.net/tv/5/1/2?color=EF4444&nextEpisode=true&episodeSelector=true&autoplayNextEpisode=true&overlay=true",
            Servers.buildUrl("tv", 5, 1, 2, 0),
        )
        // The type match is case-sensitive: "TV" is not "tv", so it gets the movie form with no
        // season or episode.
        assertEquals("https://player.videasy.net/movie/5?color=EF4444&overlay=true", Servers.buildUrl("TV", 5, 1, 2, 0))
        // An index out of range falls back to the first server.
        assertEquals(Servers.buildUrl("tv", 5, 1, 2, 0), Servers.buildUrl("tv", 5, 1, 2, 7))
        assertEquals(Servers.buildUrl("movie", 5, 1, 1, 0), Servers.buildUrl("movie", 5, 1, 1, -1))
    }

    @Test
    fun bridgePassesUnknownValuesOnAsNull() {
        val events = mutableListOf<List<Any?>>()
        var ready = 0
        val bridge = ProgressBridge({ pct, pos, dur, s, e -> events += listOf(pct, pos, dur, s, e) }, { ready++ })
        // A percent of -1, a NaN position, a blank season and a non-numeric episode all become
        // null, while a zero duration passes through as 0.0.
        bridge.onProgress(-1.0, Double.NaN, 0.0, "", "S3")
        bridge.onProgress(25.0, 30.0, 120.0, "3", "12")
        bridge.onReady()
        assertEquals(listOf(null, null, 0.0, null, null), events[0])
        assertEquals(listOf(25.0, 30.0, 120.0, 3, 12), events[1])
        assertEquals(1, ready)
    }
}

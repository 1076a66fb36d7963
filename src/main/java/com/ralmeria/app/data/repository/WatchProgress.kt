/*
 * Groups season, episode, server and position values, any of which may be null.
 */
package com.ralmeria.app.data.repository

data class WatchProgress(
    val season: Int?,
    val episode: Int?,
    val server: Int?,
    val position: Double?,
)

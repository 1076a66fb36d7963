/*
 * Each URL is the fixed base, then w342 for posters or w780 for backdrops, then the path.
 */
package com.ralmeria.app.data.remote

/** Catalogue image URLs; a null path gives null. */
object ImageUrl {
    private const val BASE = "https://image.tmdb.org/t/p/"

    fun poster(path: String?): String? = path?.let { "${BASE}w342$it" }

    fun backdrop(path: String?): String? = path?.let { "${BASE}w780$it" }
}

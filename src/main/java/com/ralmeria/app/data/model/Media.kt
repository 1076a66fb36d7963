/*
 * Describes one catalog title, either a movie or a tv item; only the exact mediaType "tv" counts
 * as tv, and any other value is treated as a movie.
 */
package com.ralmeria.app.data.model

/** A movie or tv item. */
data class Media(
    val id: Int,
    val mediaType: String,
    val title: String,
    val posterPath: String?,
    val backdropPath: String?,
    val overview: String,
    val voteAverage: Double,
    val year: String?,
    val originalLanguage: String?,
) {
    val isTv: Boolean get() = mediaType == "tv"
}

/*
 * Records a user's saved state for one title keyed by tmdbId: the watched, favorite and watchlist
 * flags, a rating, progress and timestamps, with conversions to and from Media.
 */
package com.ralmeria.app.data.model

data class LibraryItem(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val posterPath: String?,
    val voteAverage: Double,
    val originalLanguage: String?,
    val year: String?,
    val isWatched: Boolean = false,
    val isFavorite: Boolean = false,
    val isWatchlist: Boolean = false,
    val watchedAt: Long? = null,
    val myRating: Int? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val progress: Double? = null,
) {
    /**
     * True when none of the three flags is set; rating, progress and watchedAt are not checked.
     */
    val isEmpty: Boolean get() = !isWatched && !isFavorite && !isWatchlist

    /**
     * Backdrop and overview are not stored, so the rebuilt Media has a null backdropPath and an
     * empty overview.
     */
    fun toMedia() = Media(
        id = tmdbId, mediaType = mediaType, title = title, posterPath = posterPath,
        backdropPath = null, overview = "", voteAverage = voteAverage,
        year = year, originalLanguage = originalLanguage,
    )

    companion object {
        // Copies only the catalog fields; all flags start false, watchedAt, rating and progress
        // are null, and addedAt is the current time.
        fun from(media: Media) = LibraryItem(
            tmdbId = media.id, mediaType = media.mediaType, title = media.title,
            posterPath = media.posterPath, voteAverage = media.voteAverage,
            originalLanguage = media.originalLanguage, year = media.year,
        )
    }
}

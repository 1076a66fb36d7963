package com.ralmeria.app.data.remote.dto

import kotlinx.serialization.Serializable

/** A `history` or `watchlist` row; columns are the snake_case of the fields, nulls are not written. */
@Serializable
data class LibraryRowDto(
    val mediaId: Int,
    val mediaType: String,
    val title: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val voteAverage: Double? = null,
    val releaseDate: String? = null,
    val firstAirDate: String? = null,
    val season: String? = null,
    val episode: String? = null,
    val server: Int? = null,
    val progress: Double? = null,
    val positionSeconds: Double? = null,
    val durationSeconds: Double? = null,
    val updatedAt: String? = null,
    val userId: String? = null,
)

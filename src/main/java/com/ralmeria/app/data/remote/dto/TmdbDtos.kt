/*
 * Decodes catalogue answers and maps them to the app's models. Lists arrive as a PageDto of
 * MediaDto items. A detail answer is a single MediaDto whose genres, credits and videos are
 * filled, and toDetail reads them. Every optional field has a default, so absent keys decode to
 * null or an empty list.
 */
package com.ralmeria.app.data.remote.dto

import com.ralmeria.app.data.model.CastMember
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.model.MediaDetail
import kotlinx.serialization.Serializable

// Field names are mapped to the API's snake_case by the client's Json naming strategy.

@Serializable
data class PageDto(val results: List<MediaDto> = emptyList())

/** A list item or, with genres, credits and videos, a detail answer. */
@Serializable
data class MediaDto(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val overview: String? = null,
    val voteAverage: Double? = null,
    val releaseDate: String? = null,
    val firstAirDate: String? = null,
    val originalLanguage: String? = null,
    val mediaType: String? = null,
    val genres: List<GenreDto> = emptyList(),
    val numberOfSeasons: Int? = null,
    val credits: CreditsDto? = null,
    val videos: VideosDto? = null,
) {
    /**
     * title falls back to name, then to an empty string, and a missing score becomes 0.0. year
     * keeps the first four characters of releaseDate, or of firstAirDate when releaseDate is null;
     * a blank date gives null.
     */
    fun toMedia(type: String) = Media(
        id = id, mediaType = type, title = title ?: name.orEmpty(), posterPath = posterPath,
        backdropPath = backdropPath, overview = overview.orEmpty(), voteAverage = voteAverage ?: 0.0,
        year = (releaseDate ?: firstAirDate)?.take(4)?.ifBlank { null }, originalLanguage = originalLanguage,
    )

    /**
     * Seasons are 1 unless type is "tv", and a tv answer without the count also gives 1. The
     * trailer key comes from the first video whose site is YouTube and whose type is Trailer, else
     * it is null.
     */
    fun toDetail(type: String) = MediaDetail(
        media = toMedia(type),
        genres = genres.map { it.name },
        numberOfSeasons = if (type == "tv") numberOfSeasons ?: 1 else 1,
        cast = credits?.cast.orEmpty().map { CastMember(it.name, it.character.orEmpty(), it.profilePath) },
        trailerKey = videos?.results?.firstOrNull { it.site == "YouTube" && it.type == "Trailer" }?.key,
    )
}

@Serializable
data class GenreDto(val name: String)

@Serializable
data class CreditsDto(val cast: List<CastDto> = emptyList())

@Serializable
data class CastDto(val name: String, val character: String? = null, val profilePath: String? = null)

@Serializable
data class VideosDto(val results: List<VideoDto> = emptyList())

@Serializable
data class VideoDto(val key: String, val site: String? = null, val type: String? = null)

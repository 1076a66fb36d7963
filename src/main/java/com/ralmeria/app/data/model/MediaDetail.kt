/*
 * The Media stays private, so callers reach it only through toMedia(); the other fields are read
 * directly.
 */
package com.ralmeria.app.data.model

/** A title's detail page: the media plus genres, seasons (1 for a movie), cast and trailer. */
data class MediaDetail(
    private val media: Media,
    val genres: List<String>,
    val numberOfSeasons: Int,
    val cast: List<CastMember>,
    val trailerKey: String?,
) {
    fun toMedia() = media
}

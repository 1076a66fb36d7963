/*
 * Turns catalogue calls into the app's models: home tabs, search results and detail pages. List
 * items take the media type the caller asked for. Search results are the exception: they use the
 * type each result carries.
 */
package com.ralmeria.app.data.repository

import com.ralmeria.app.data.model.HomeFeed
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.model.MediaDetail
import com.ralmeria.app.data.model.Rail
import com.ralmeria.app.data.remote.TmdbApi
import com.ralmeria.app.data.remote.dto.PageDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Reads the movie catalogue. */
class MediaRepository(private val api: TmdbApi) {
    /** The home tab for "movie" or "tv": featured is the first trending title. */
    suspend fun home(type: String): HomeFeed = coroutineScope {
        // The three calls run concurrently inside coroutineScope; if one fails, the others are
        // cancelled and home throws. Awaiting trending twice returns the same list.
        val trending = async { api.trending(type).toMedia(type) }
        val popular = async { api.popular(type).toMedia(type) }
        val topRated = async { api.topRated(type).toMedia(type) }
        HomeFeed(
            featured = trending.await().firstOrNull(),
            rails = listOf(
                Rail("Trending", trending.await()),
                Rail("Popular", popular.await()),
                Rail("Top Rated", topRated.await()),
            ),
        )
    }

    /** Movie and series results only; people are left out. */
    suspend fun search(query: String): List<Media> =
        api.search(query).results.filter { it.mediaType == "movie" || it.mediaType == "tv" }
            .map { it.toMedia(it.mediaType!!) }

    suspend fun detail(id: Int, type: String): MediaDetail = api.detail(type, id).toDetail(type)

    /**
     * Maps every page result with the requested type, whatever mediaType the result itself
     * carries.
     */
    private fun PageDto.toMedia(type: String) = results.map { it.toMedia(type) }
}

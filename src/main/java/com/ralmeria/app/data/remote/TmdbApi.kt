/*
 * Declares the catalogue reads; {type} is filled with the media type the repository passes. Lists
 * come back as PageDto, and a detail comes back as one MediaDto.
 */
package com.ralmeria.app.data.remote

import com.ralmeria.app.data.remote.dto.MediaDto
import com.ralmeria.app.data.remote.dto.PageDto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The catalogue API (TMDB v3); the client adds `api_key` to every call. */
interface TmdbApi {
    @GET("trending/{type}/week")
    suspend fun trending(@Path("type") type: String): PageDto

    @GET("{type}/popular")
    suspend fun popular(@Path("type") type: String): PageDto

    @GET("{type}/top_rated")
    suspend fun topRated(@Path("type") type: String): PageDto

    @GET("search/multi")
    suspend fun search(@Query("query") query: String): PageDto

    /**
     * append_to_response folds credits and videos into the detail answer, where toDetail reads the
     * cast and the trailer.
     */
    @GET("{type}/{id}?append_to_response=credits,videos")
    suspend fun detail(@Path("type") type: String, @Path("id") id: Int): MediaDto
}

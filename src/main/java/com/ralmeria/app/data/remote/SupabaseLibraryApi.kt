/*
 * Declares reads, upserts and deletes on two library tables. AppContainer's interceptor adds the
 * key and bearer token, and no call here passes a user id as a filter.
 */
package com.ralmeria.app.data.remote

import com.ralmeria.app.data.remote.dto.LibraryRowDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend's `history` and `watchlist` tables (PostgREST); the rows are the signed-in user's. */
interface SupabaseLibraryApi {
    @GET("rest/v1/history")
    suspend fun getHistory(): List<LibraryRowDto>

    @GET("rest/v1/watchlist")
    suspend fun getWatchlist(): List<LibraryRowDto>

    /**
     * on_conflict names the key columns. With merge-duplicates, a row with the same user, type and
     * id is updated instead of making the insert fail. Each call sends a whole list in one
     * request.
     */
    @Headers("Prefer: resolution=merge-duplicates")
    @POST("rest/v1/history?on_conflict=user_id,media_type,media_id")
    suspend fun upsertHistory(@Body rows: List<LibraryRowDto>)

    @Headers("Prefer: resolution=merge-duplicates")
    @POST("rest/v1/watchlist?on_conflict=user_id,media_type,media_id")
    suspend fun upsertWatchlist(@Body rows: List<LibraryRowDto>)

    @DELETE("rest/v1/history")
    suspend fun deleteHistory(@Query("media_id") mediaId: String, @Query("media_type") mediaType: String)

    @DELETE("rest/v1/watchlist")
    suspend fun deleteWatchlist(@Query("media_id") mediaId: String, @Query("media_type") mediaType: String)
}

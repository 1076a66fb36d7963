/*
 * Declares the auth endpoints as suspend calls. Sign-up, sign-in and refresh each answer with an
 * AuthResponseDto, and the grant type travels in the query string.
 */
package com.ralmeria.app.data.remote

import com.ralmeria.app.data.remote.dto.AuthResponseDto
import com.ralmeria.app.data.remote.dto.PasswordGrantDto
import com.ralmeria.app.data.remote.dto.RefreshGrantDto
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's auth calls. */
interface SupabaseAuthApi {
    /** An empty body signs up an anonymous user. */
    @POST("auth/v1/signup")
    suspend fun signUp(@Body body: Map<String, String> = emptyMap()): AuthResponseDto

    @POST("auth/v1/token?grant_type=password")
    suspend fun signIn(@Body body: PasswordGrantDto): AuthResponseDto

    @POST("auth/v1/token?grant_type=refresh_token")
    suspend fun refresh(@Body body: RefreshGrantDto): AuthResponseDto

    /**
     * Returns Unit, so any answer body is discarded; the bearer token comes from the client's
     * interceptor.
     */
    @POST("auth/v1/logout")
    suspend fun logout()
}

/*
 * Models the auth request bodies and the auth answer; snake-case naming maps each field, for
 * example refreshToken to refresh_token.
 */
package com.ralmeria.app.data.remote.dto

import com.ralmeria.app.data.model.Session
import kotlinx.serialization.Serializable

@Serializable
data class PasswordGrantDto(val email: String, val password: String)

@Serializable
data class RefreshGrantDto(val refreshToken: String)

@Serializable
data class UserDto(val id: String, val email: String? = null, val isAnonymous: Boolean = false)

@Serializable
data class AuthResponseDto(val accessToken: String, val refreshToken: String, val expiresIn: Long, val user: UserDto) {
    /**
     * expiresIn is in seconds: with 3600 the session expires 3,600,000 ms after nowMillis.
     */
    fun toSession(nowMillis: Long) = Session(
        accessToken = accessToken, refreshToken = refreshToken, userId = user.id,
        expiresAtMillis = nowMillis + expiresIn * 1000, isAnonymous = user.isAnonymous, email = user.email,
    )
}

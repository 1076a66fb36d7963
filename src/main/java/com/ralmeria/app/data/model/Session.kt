package com.ralmeria.app.data.model

/** A signed-in backend session, as SessionStore keeps it. */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val expiresAtMillis: Long,
    val isAnonymous: Boolean,
    val email: String?,
)

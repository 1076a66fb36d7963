/*
 * Holds one cast entry: the performer's name, the role played and an optional profile image path.
 */
package com.ralmeria.app.data.model

data class CastMember(
    val name: String,
    val character: String,
    val profilePath: String?,
)

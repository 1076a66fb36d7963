/*
 * Models authentication as one of three states: loading, signed out, or signed in with its
 * Session.
 */
package com.ralmeria.app.data.repository

import com.ralmeria.app.data.model.Session

/** Three-state top-level auth model. */
sealed interface AuthState {
    data object Loading : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val session: Session) : AuthState
}

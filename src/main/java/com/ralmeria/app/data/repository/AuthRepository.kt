/*
 * Owns the auth state the whole app watches. It starts as Loading and becomes SignedIn or
 * SignedOut once the stored session is read. After that it changes only through sign-in, sign-up,
 * refresh and sign-out, and each of these writes SessionStore before publishing the new state.
 */
package com.ralmeria.app.data.repository

import com.ralmeria.app.data.remote.SupabaseAuthApi
import com.ralmeria.app.data.remote.dto.AuthResponseDto
import com.ralmeria.app.data.remote.dto.RefreshGrantDto
import com.ralmeria.app.data.remote.dto.PasswordGrantDto
import com.ralmeria.app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/** Signs in and out against the backend and keeps the session in [SessionStore]. */
class AuthRepository(
    private val api: SupabaseAuthApi,
    private val store: SessionStore,
    scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()
    /**
     * Serialises ensureFresh. A second caller waits, finds the newly saved session with a later
     * expiry, and returns without spending the refresh token again.
     */
    private val refreshLock = Mutex()

    init {
        // Runs on the scope passed in; until the read finishes, state stays Loading and AppRoot
        // shows the spinner.
        scope.launch { _state.value = store.read()?.let { AuthState.SignedIn(it) } ?: AuthState.SignedOut }
    }

    /** Throws with the backend's message when the sign-in is refused. */
    suspend fun signIn(email: String, password: String) = start { api.signIn(PasswordGrantDto(email, password)) }

    suspend fun signInAnonymously() = start { api.signUp() }

    suspend fun signOut() {
        // A failed logout call is ignored, so it never stops the local sign-out below.
        runCatching { api.logout() }
        store.clear()
        _state.value = AuthState.SignedOut
    }

    /** Refreshes the tokens when the session expires within a minute; a refused refresh signs out. */
    suspend fun ensureFresh() = refreshLock.withLock {
        val session = (_state.value as? AuthState.SignedIn)?.session ?: return@withLock
        // Refreshes only when a minute or less remains. With 90 s left it returns; with 30 s left,
        // or an expiry already passed, it refreshes.
        if (session.expiresAtMillis - System.currentTimeMillis() > 60_000) return@withLock
        try {
            save(api.refresh(RefreshGrantDto(session.refreshToken)))
        } catch (e: HttpException) {
            signOut()
        }
    }

    fun currentUserId(): String? = (_state.value as? AuthState.SignedIn)?.session?.userId

    private suspend fun start(call: suspend () -> AuthResponseDto) {
        // Both sign-in paths pass through here. An HTTP error becomes an IllegalStateException,
        // whose message SignInScreen shows.
        val answer = try {
            call()
        } catch (e: HttpException) {
            // The message is the body's error_description, else its msg. A body that is not JSON,
            // or has neither key, falls back to the HTTP status message.
            val body = e.response()?.errorBody()?.string().orEmpty()
            val message = runCatching {
                val error = Json.parseToJsonElement(body).jsonObject
                (error["error_description"] ?: error["msg"])!!.jsonPrimitive.content
            }
            throw IllegalStateException(message.getOrDefault(e.message()), e)
        }
        save(answer)
    }

    private suspend fun save(answer: AuthResponseDto) {
        val session = answer.toSession(System.currentTimeMillis())
        store.save(session)
        _state.value = AuthState.SignedIn(session)
    }
}

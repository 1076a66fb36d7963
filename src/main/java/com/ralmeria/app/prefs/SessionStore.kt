/*
 * Persists a Session to the session DataStore and restores it from there. save writes every field
 * in one edit, read rebuilds a Session from a single snapshot, and clear empties the store so that
 * later reads return null.
 */
package com.ralmeria.app.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralmeria.app.data.model.Session
import kotlinx.coroutines.flow.firstOrNull

/**
 * Typed DataStore Preferences-backed session store with field-level read/write.
 */
class SessionStore(private val context: Context) {

    /**
     * These key names are what is stored on disk, so renaming one makes previously saved values
     * unreadable.
     */
    private object Keys {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
        val EXPIRES_AT = longPreferencesKey("expires_at")
        val ANON = booleanPreferencesKey("is_anonymous")
        val EMAIL = stringPreferencesKey("email")
    }

    /** Returns current session, or null if any required field is missing. */
    suspend fun read(): Session? {
        // Takes a single snapshot rather than observing changes; firstOrNull gives null only if
        // the flow ends without emitting.
        val prefs = context.sessionDataStore.data.firstOrNull() ?: return null
        // A missing access token, refresh token or user id aborts with null, while the other
        // fields fall back to 0L, false or null.
        return Session(
            accessToken = prefs[Keys.ACCESS] ?: return null,
            refreshToken = prefs[Keys.REFRESH] ?: return null,
            userId = prefs[Keys.USER_ID] ?: return null,
            expiresAtMillis = prefs[Keys.EXPIRES_AT] ?: 0L,
            isAnonymous = prefs[Keys.ANON] ?: false,
            email = prefs[Keys.EMAIL],
        )
    }

    suspend fun save(session: Session) {
        context.sessionDataStore.edit { p ->
            p[Keys.ACCESS] = session.accessToken
            p[Keys.REFRESH] = session.refreshToken
            p[Keys.USER_ID] = session.userId
            p[Keys.EXPIRES_AT] = session.expiresAtMillis
            p[Keys.ANON] = session.isAnonymous
            // A null email removes the key, so an email from an earlier session is not left
            // behind.
            session.email?.let { p[Keys.EMAIL] = it } ?: p.remove(Keys.EMAIL)
        }
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}

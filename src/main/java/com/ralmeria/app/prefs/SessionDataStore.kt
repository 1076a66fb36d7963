/*
 * Gives a Context a lazily created Preferences DataStore named session, shared by SessionStore.
 */
package com.ralmeria.app.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore by preferencesDataStore(name = "session")

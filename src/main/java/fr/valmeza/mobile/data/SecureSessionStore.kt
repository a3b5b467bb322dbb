/*
 * Keeps one session token per server instance in the app's private DataStore.
 */
package fr.valmeza.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Each token is stored under "session_<instanceId>" in the app-wide dataStore, so every server
 * keeps its own session and remove clears only that one.
 */
class SecureSessionStore(private val context: Context) {
    private fun key(instanceId: String) = stringPreferencesKey("session_$instanceId")

    suspend fun save(instanceId: String, token: String) {
        context.dataStore.edit { it[key(instanceId)] = token }
    }

    /**
     * first() takes one snapshot of the preferences. The result is null when no token was saved
     * for that instance.
     */
    suspend fun token(instanceId: String): String? = context.dataStore.data.first()[key(instanceId)]

    suspend fun remove(instanceId: String) {
        context.dataStore.edit { it.remove(key(instanceId)) }
    }
}

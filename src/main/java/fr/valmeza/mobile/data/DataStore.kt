/*
 * The app's Preferences DataStore: saved servers and session tokens.
 */
package fr.valmeza.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore by preferencesDataStore(name = "valmeza")

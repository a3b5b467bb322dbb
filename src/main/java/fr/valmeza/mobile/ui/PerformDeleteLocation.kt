/*
 * Deletes a location on the server, then reports the outcome through Compose state: success clears
 * the pending-delete record and increments the refresh counter, and failure stores the exception
 * message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.LocationRecord
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun performDeleteLocation(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    record: LocationRecord,
    deleteLocation: MutableState<LocationRecord?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    // runCatching catches any exception from the call, so a failed delete never propagates to the
    // caller.
    runCatching { api.deleteLocation(profile.baseUrl, token, record.id) }
        .onSuccess {
            deleteLocation.value = null
            refresh.intValue = refresh.intValue + 1
        }
        .onFailure { error.value = it.message }
}

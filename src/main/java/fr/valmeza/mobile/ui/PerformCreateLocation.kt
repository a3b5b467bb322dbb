/*
 * Creates a location under the given parent from the form fields. On success it sets addLocation
 * to false and increments the refresh counter; on failure it stores the exception message instead.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun performCreateLocation(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    name: String,
    code: String,
    parent: String?,
    description: String,
    addLocation: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    runCatching {
        api.createLocation(
            profile.baseUrl,
            token,
            name,
            code,
            parent,
            description,
        )
    }
        .onSuccess {
            addLocation.value = false
            // Unlike the purge path, success here does not clear an earlier error message.
            refresh.intValue = refresh.intValue + 1
        }
        .onFailure { error.value = it.message }
}

/*
 * Creates a container from the given form fields. On success it sets addContainer to false and
 * increments the refresh counter; on failure it stores the exception message and leaves
 * addContainer unchanged.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun performCreateContainer(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    name: String,
    type: String,
    location: String,
    description: String,
    addContainer: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    // The fields are forwarded as given, so blank strings reach the API unchanged.
    runCatching { api.createContainer(profile.baseUrl, token, name, type, location, description) }
        .onSuccess {
            addContainer.value = false
            refresh.intValue = refresh.intValue + 1
        }
        .onFailure { error.value = it.message }
}

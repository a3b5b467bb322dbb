/*
 * Permanently deletes a container by id and reference. On success it drops the container from the
 * local list at once, clears the purge selection and any earlier error, and bumps the refresh
 * counter; failure stores the message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun performPurgeContainer(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    record: ContainerRecord,
    containers: MutableState<List<ContainerRecord>>,
    purgeContainer: MutableState<ContainerRecord?>,
    error: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching {
        api.deleteContainerPermanently(profile.baseUrl, token, record.id, record.reference)
    }.onSuccess {
        // Every entry with a matching id is removed, so the list shrinks before any reload
        // happens.
        containers.value = containers.value.filter { container -> container.id != record.id }
        purgeContainer.value = null
        error.value = null
        refresh.intValue = refresh.intValue + 1
    }.onFailure { error.value = it.message }
}

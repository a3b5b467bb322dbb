/*
 * Deletes one container type on the server by its id. On success it clears the pending deletion
 * state and bumps the shared refresh counter. On failure it only stores the exception message and
 * leaves the deletion state set.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ServerProfile

internal class ContainerTypeDeleteAction(
    private val api: HttpValmeZaApi,
    private val profile: ServerProfile,
    private val token: String,
    private val value: ContainerTypeRecord,
    private val deleting: MutableState<ContainerTypeRecord?>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {
    suspend fun execute() {
        runCatching { api.deleteContainerType(profile.baseUrl, token, value.id) }
            .onSuccess {
                deleting.value = null
                // The counter is incremented rather than set, so repeated deletes each count as a
                // change.
                refresh.intValue = refresh.intValue + 1
            }
            .onFailure { error.value = it.message }
    }
}

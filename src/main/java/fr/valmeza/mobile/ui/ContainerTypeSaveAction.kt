/*
 * Saves the typed name either as an update to the record being edited or as a new type. On success
 * it closes the create and edit states and bumps a shared refresh counter. On failure it only
 * stores the thrown exception's message in the shared error state. All the states belong to the
 * caller and are only written here.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ServerProfile

internal class ContainerTypeSaveAction(
    private val api: HttpValmeZaApi,
    private val profile: ServerProfile,
    private val token: String,
    private val name: String,
    private val editing: MutableState<ContainerTypeRecord?>,
    private val values: MutableState<List<ContainerTypeRecord>>,
    private val creating: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {
    suspend fun execute() {
        // A new type goes after the loaded ones: with 3 loaded types its sort order is 3 * 10 =
        // 30, which leaves gaps of ten.
        runCatching {
            // Creates a new type when nothing is being edited or the update returned no record.
            editing.value?.let { value ->
                api.updateContainerType(
                    profile.baseUrl,
                    token,
                    value,
                    name,
                    value.sortOrder,
                    value.active,
                )
            } ?: api.createContainerType(profile.baseUrl, token, "", name, values.value.size * 10)
        }.onSuccess {
            creating.value = false
            editing.value = null
            // Incrementing always changes the value, so each save counts as a new refresh signal.
            refresh.intValue = refresh.intValue + 1
        }.onFailure { error.value = it.message }
    }
}

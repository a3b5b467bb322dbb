/*
 * Sends one new item for a scanned container to the server, then updates the add form's Compose
 * state to match the outcome.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile

/** Envoie l'ajout au serveur. */
suspend fun addScannedItem(
    api: HttpValmeZaApi,
    server: ServerProfile,
    token: String,
    container: ScannedContainer,
    name: String,
    quantity: Int?,
    notes: String,
    finish: Boolean,
    refresh: MutableIntState,
    addMultiple: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    addFeedback: MutableState<String>,
    addFormGeneration: MutableIntState,
    addError: MutableState<String>,
    addingItem: MutableState<Boolean>,
) {
    runCatching { api.addItem(server.baseUrl, token, container.id, name, quantity, notes) }
        .onSuccess {
            refresh.intValue += 1
            // The form closes when the caller asks to finish or batch mode is off. Otherwise it
            // stays open, shows a confirmation and bumps the generation counter so the form can
            // start fresh.
            if (finish || !addMultiple.value) {
                showAdd.value = false
            } else {
                addFeedback.value = "« ${name.trim()} » a bien été ajouté."
                addFormGeneration.intValue += 1
            }
        }
        .onFailure { addError.value = friendlyItemError(it) }
    // This is cleared after both success and failure, because runCatching catches the error
    // instead of rethrowing it.
    addingItem.value = false
}

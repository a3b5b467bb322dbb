/*
 * Handles a duplicate add by raising an existing item's quantity on the server instead of creating
 * a new item. It then applies the same close-or-continue rule as a plain add.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ServerProfile

/** Répond au doublon : fusionne la quantité puis applique le mode d'ajout groupé. */
internal suspend fun updateDuplicateQuantity(
    api: HttpValmeZaApi,
    server: ServerProfile,
    token: String,
    duplicate: PendingDuplicate,
    currentQuantity: Double,
    content: MutableState<List<ContainerItem>>,
    pendingDuplicate: MutableState<PendingDuplicate?>,
    refresh: MutableIntState,
    addMultiple: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    addFeedback: MutableState<String>,
    addFormGeneration: MutableIntState,
    addError: MutableState<String>,
    addingItem: MutableState<Boolean>,
) {
    runCatching {
        // The new total is the current quantity given by the caller plus the requested amount. For
        // example, a current quantity of 2.0 with 3 to add sends 5.0.
        api.updateItemQuantity(
            server.baseUrl,
            token,
            duplicate.item,
            currentQuantity + duplicate.quantityToAdd,
        )
    }.onSuccess { updated ->
        content.value = content.value.map { if (it.id == updated.id) updated else it }
        // The pending duplicate is cleared on both success and failure, so none is left pending
        // after the call.
        pendingDuplicate.value = null
        refresh.intValue += 1
        if (!duplicate.finish && addMultiple.value) {
            // The plural suffixes are added only above one. For example, 2 gives "exemplaires" and
            // "ajoutés", while 1 leaves both singular.
            addFeedback.value = "${duplicate.quantityToAdd} exemplaire${if (duplicate.quantityToAdd > 1) "s" else ""} " +
                    "de « ${duplicate.requestedName} » ajouté${if (duplicate.quantityToAdd > 1) "s" else ""}."
            addFormGeneration.intValue += 1
        } else {
            showAdd.value = false
        }
    }.onFailure {
        addError.value = friendlyItemError(it)
        pendingDuplicate.value = null
    }
    addingItem.value = false
}

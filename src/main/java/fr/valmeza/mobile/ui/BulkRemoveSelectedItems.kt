/*
 * Removes each selected item of the listed content through the API, passing its id and version,
 * with one call per item in list order. Success clears the bulk-remove flag, selection mode and
 * the selection. A failure stops at the first error and keeps selection mode and the selection.
 * Both paths bump the refresh counter.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ServerProfile

import kotlinx.coroutines.CoroutineScope

internal class BulkRemoveSelectedItems(
    private val content: MutableState<List<ContainerItem>>,
    private val selectedItems: MutableState<Set<String>>,
    private val api: HttpValmeZaApi,
    private val server: ServerProfile,
    private val token: String,
    private val bulkRemove: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {

    suspend fun execute(scope: CoroutineScope) {
        val removing = content.value.filter { it.id in selectedItems.value }
        runCatching {
            removing.forEach { api.removeItem(server.baseUrl, token, it.id, it.version) }
        }.onSuccess {
            bulkRemove.value = false
            selectionMode.value = false
            selectedItems.value = emptySet()
            refresh.intValue++
        }.onFailure {
            // The error text comes from friendlyItemError rather than the raw exception message
            // used by the bulk move.
            error.value = "Le retrait groupé est incomplet : ${friendlyItemError(it)}"
            bulkRemove.value = false
            refresh.intValue++
        }
    }
}

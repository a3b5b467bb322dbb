/*
 * Moves each selected item in the listed content to one destination container, with one API call
 * per item in list order. On success it ends the bulk move and selection mode, clears the
 * selection and bumps the refresh counter. A failure stops the loop and stores the exception
 * message as the error. It then ends the bulk move and bumps the refresh counter, but keeps
 * selection mode and the selection.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ServerProfile

import kotlinx.coroutines.CoroutineScope

internal class BulkMoveSelectedItems(
    private val content: MutableState<List<ContainerItem>>,
    private val selectedItems: MutableState<Set<String>>,
    private val api: HttpValmeZaApi,
    private val server: ServerProfile,
    private val token: String,
    private val destination: ContainerRecord,
    private val bulkMove: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {

    suspend fun execute(scope: CoroutineScope) {
        // Ids that are selected but not in content are skipped; for example, selection {a, b} with
        // content [a] moves only a.
        val moving = content.value.filter { it.id in selectedItems.value }
        runCatching {
            moving.forEach { api.moveItem(server.baseUrl, token, it, destination.id) }
        }.onSuccess {
            bulkMove.value = false
            selectionMode.value = false
            selectedItems.value = emptySet()
            refresh.intValue++
        }.onFailure {
            error.value = "Le déplacement groupé est incomplet : ${it.message}"
            bulkMove.value = false
            refresh.intValue++
        }
    }
}

/*
 * Sends an item to another container on the server and reports back through Compose state the
 * caller owns. Unlike the removal helpers, it keeps no busy flag.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ServerProfile

/** Moves [item] to [destination]. */
internal suspend fun moveItem(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    item: ContainerItem,
    destination: ContainerRecord,
    toMove: MutableState<ContainerItem?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    val result = runCatching {
        api.moveItem(profile.baseUrl, token, item, destination.id)
    }
    if (result.isSuccess) {
        toMove.value = null
        refresh.intValue++
    }
    // Shows the exception's own message rather than the friendlyItemError text the removal helpers
    // use.
    result.exceptionOrNull()?.let { error.value = it.message }
}

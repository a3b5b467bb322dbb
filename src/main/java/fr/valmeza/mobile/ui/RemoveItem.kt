/*
 * Deletes one item on the server, sending its version with its id. The outcome goes to Compose
 * state the caller owns: success clears the pending item and bumps the refresh counter, and
 * failure stores a readable message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ServerProfile

/** Removes [item] from its container. */
internal suspend fun removeItem(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    item: ContainerItem,
    toRemove: MutableState<ContainerItem?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    removingItem: MutableState<Boolean>,
) {
    val result = runCatching {
        api.removeItem(profile.baseUrl, token, item.id, item.version)
    }
    if (result.isSuccess) {
        toRemove.value = null
        refresh.intValue++
    }
    result.exceptionOrNull()?.let {
        error.value = friendlyItemError(it)
    }
    // Cleared on both paths, so the busy flag never stays set after the call.
    removingItem.value = false
}

/*
 * Deletes an item or lowers its quantity on the server, then reports back through Compose state
 * the caller owns. Success clears the pending item and bumps the refresh counter, failure stores a
 * message, and the removing flag is cleared either way.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ServerProfile

/**
 * Removes the whole item when [amount] covers its full quantity, otherwise reduces
 * its quantity by [amount].
 */
internal suspend fun removeOrReduceItem(
    item: ContainerItem,
    amount: Int,
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    toRemove: MutableState<ContainerItem?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    removingItem: MutableState<Boolean>,
) {
    // A null quantity counts as 1.0, so any amount of 1 or more removes the item.
    val maxQuantity = item.quantity ?: 1.0
    val result = runCatching {
        // Example: quantity 5.0 with amount 2 sends 3.0, while amount 5 or more deletes.
        if (amount >= maxQuantity) {
            api.removeItem(profile.baseUrl, token, item.id, item.version)
        } else {
            api.updateItemQuantity(profile.baseUrl, token, item, maxQuantity - amount)
        }
    }
    if (result.isSuccess) {
        toRemove.value = null
        refresh.intValue++
    }
    result.exceptionOrNull()?.let {
        error.value = friendlyItemError(it)
    }
    removingItem.value = false
}

/*
 * Sends a PATCH with an item's new quantity and parses the updated item from the reply.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerItem
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.updateItemQuantityRequest(
    quantity: Double,
    item: ContainerItem,
    baseUrl: String,
    token: String,
): ContainerItem {
    // The body pairs the new quantity, a Double such as 2.5, with the item's version.
    val body = JSONObject().put("quantity", quantity).put("version", item.version).toString()
    val response =
        request("${normalize(baseUrl)}/api/v1/container-items/${encode(item.id)}", "PATCH", body, token)
    return parseContainerItem(JSONObject(response))
}

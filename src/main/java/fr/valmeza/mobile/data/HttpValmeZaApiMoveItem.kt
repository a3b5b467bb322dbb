/*
 * Moves an item to another container through a PATCH on the item, then parses the updated item the
 * server returns.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerItem
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.moveItemRequest(
    destinationId: String,
    item: ContainerItem,
    baseUrl: String,
    token: String,
): ContainerItem {
    // The body carries the item's current version next to the new container_id.
    val body =
        JSONObject()
            .put("container_id", destinationId)
            .put("version", item.version)
            .toString()
    val response =
        request("${normalize(baseUrl)}/api/v1/container-items/${encode(item.id)}", "PATCH", body, token)
    return parseContainerItem(JSONObject(response))
}

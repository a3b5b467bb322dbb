/*
 * Posts a new item into one container and turns the JSON reply into a ContainerItem.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerItem
import org.json.JSONObject

suspend fun HttpValmeZaApi.runAddItem(name: String, quantity: Int?, notes: String?, baseUrl: String, containerId: String, token: String): ContainerItem {
    val payload = JSONObject()
        .put("name", name.trim())
        .put("quantity", quantity ?: JSONObject.NULL)
        .put("notes", notes?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .toString()
    return parseContainerItem(JSONObject(request("${normalize(baseUrl)}/api/v1/containers/${encode(containerId)}/items", "POST", payload, token)))
}

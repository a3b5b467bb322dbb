/*
 * Packs label print items into a JSON array, posts it to the print endpoint and returns the raw
 * PDF bytes from requestBytes instead of parsed JSON.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.LabelPrintItem
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.labelsPdfRequest(
    items: List<LabelPrintItem>,
    baseUrl: String,
    token: String,
): ByteArray {
    val entries = JSONArray()
    // Each item becomes one JSON object, in list order. An empty list still sends an empty items
    // array.
    items.forEach { item ->
        entries.put(
            JSONObject()
                .put("container_id", item.containerId)
                .put("width_mm", item.width)
                .put("height_mm", item.height)
                .put("orientation", item.orientation)
                .put("quantity", item.quantity)
                .put("allow_rotate", item.allowRotate),
        )
    }
    val body = JSONObject().put("items", entries).toString()
    return requestBytes("${normalize(baseUrl)}/api/v1/labels/print.pdf", token, 20971520, "POST", body)
}

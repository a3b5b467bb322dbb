/*
 * Creates a location, optionally under a parent, and parses the reply into a LocationRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.LocationRecord
import org.json.JSONObject

suspend fun HttpValmeZaApi.runCreateLocation(name: String, code: String?, parentId: String?, description: String?, baseUrl: String, token: String): LocationRecord {
    val payload = JSONObject()
        .put("name", name.trim())
        .put("code", code?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .put("parent_id", parentId ?: JSONObject.NULL)
        .put("description", description?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .toString()
    return parseLocation(JSONObject(request("${normalize(baseUrl)}/api/v1/locations", "POST", payload, token)))
}

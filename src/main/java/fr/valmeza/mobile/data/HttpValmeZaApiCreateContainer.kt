/*
 * Creates a container of a given type at a location and parses the reply into a ContainerRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerRecord
import org.json.JSONObject

suspend fun HttpValmeZaApi.runCreateContainer(
    name: String,
    typeId: String,
    locationId: String,
    description: String?,
    baseUrl: String,
    token: String
): ContainerRecord {
    val payload = JSONObject()
        .put("name", name.trim())
        .put("container_type_id", typeId)
        .put("location_id", locationId)
        .put("description", description?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .toString()
    return parseContainer(JSONObject(request("${normalize(baseUrl)}/api/v1/containers", "POST", payload, token)))
}

/*
 * Sends a PATCH with a container's name, type, location, description and version, then parses the
 * container the server returns.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerRecord
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.updateContainerRequest(
    name: String,
    typeId: String,
    locationId: String,
    description: String?,
    value: ContainerRecord,
    baseUrl: String,
    token: String,
): ContainerRecord {
    // A null or blank description, such as "  ", is sent as JSON null. The name is trimmed, and
    // the ids are sent as given.
    val body =
        JSONObject()
            .put("name", name.trim())
            .put("container_type_id", typeId)
            .put("location_id", locationId)
            .put("description", description?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("version", value.version)
            .toString()
    val response =
        request("${normalize(baseUrl)}/api/v1/containers/${encode(value.id)}", "PATCH", body, token)
    return parseContainer(JSONObject(response))
}

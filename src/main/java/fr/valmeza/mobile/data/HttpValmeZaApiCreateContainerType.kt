/*
 * Creates an admin container type from a name and sort order and returns the parsed
 * ContainerTypeRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerTypeRecord
import org.json.JSONObject

suspend fun HttpValmeZaApi.runCreateContainerType(name: String, sortOrder: Int, baseUrl: String, token: String): ContainerTypeRecord {
    val payload = JSONObject()
        .put("name", name)
        .put("sort_order", sortOrder)
        .toString()
    return parseContainerType(JSONObject(request("${normalize(baseUrl)}/api/v1/admin/container-types", "POST", payload, token)))
}

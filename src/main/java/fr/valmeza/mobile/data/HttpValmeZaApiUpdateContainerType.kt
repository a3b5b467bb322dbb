/*
 * Updates a container type through the admin endpoint with a PATCH and parses the record the
 * server returns.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerTypeRecord
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.updateContainerTypeRequest(
    name: String,
    sortOrder: Int,
    active: Boolean,
    baseUrl: String,
    value: ContainerTypeRecord,
    token: String,
): ContainerTypeRecord {
    // Unlike the container and item updates, this body sends no version and does not trim the
    // name. Only value.id is taken from the record.
    val body =
        JSONObject()
            .put("name", name)
            .put("sort_order", sortOrder)
            .put("is_active", active)
            .toString()
    val response =
        request("${normalize(baseUrl)}/api/v1/admin/container-types/${encode(value.id)}", "PATCH", body, token)
    return parseContainerType(JSONObject(response))
}

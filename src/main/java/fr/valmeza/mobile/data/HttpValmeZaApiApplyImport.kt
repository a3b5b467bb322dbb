/*
 * Sends an import document with a conflict policy, then reports how many locations, containers and
 * items the server created or updated.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ImportResult
import org.json.JSONObject

suspend fun HttpValmeZaApi.runApplyImport(json: String, policy: String, baseUrl: String, token: String): ImportResult {
    val payload = JSONObject()
        .put("data", JSONObject(json))
        .put("conflict_policy", policy)
        .toString()
    val result = JSONObject(request("${normalize(baseUrl)}/api/v1/import/apply", "POST", payload, token))
    return ImportResult(
        locationsCreated = result.getInt("locations_created"),
        locationsUpdated = result.getInt("locations_updated"),
        containersCreated = result.getInt("containers_created"),
        containersUpdated = result.getInt("containers_updated"),
        itemsCreated = result.getInt("items_created"),
        itemsUpdated = result.getInt("items_updated")
    )
}

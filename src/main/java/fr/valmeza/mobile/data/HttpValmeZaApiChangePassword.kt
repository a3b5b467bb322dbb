/*
 * Posts the current and new passwords; the reply is discarded, so the caller gets no result value.
 */
package fr.valmeza.mobile.data

import org.json.JSONObject

suspend fun HttpValmeZaApi.runChangePassword(currentPassword: String, newPassword: String, baseUrl: String, token: String) {
    val payload = JSONObject()
        .put("current_password", currentPassword)
        .put("new_password", newPassword)
        .toString()
    request("${normalize(baseUrl)}/api/v1/auth/password", "POST", payload, token)
}

/*
 * Posts a new user as JSON, with the bearer token, to the admin users endpoint and turns the JSON
 * reply into a UserRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.UserRecord
import org.json.JSONObject

internal suspend fun HttpValmeZaApi.createUserRequest(
    username: String,
    displayName: String,
    password: String,
    role: String,
    baseUrl: String,
    token: String,
): UserRecord {
    // Username and display name are trimmed before sending, while the password and role go out
    // exactly as given.
    val body = JSONObject()
        .put("username", username.trim())
        .put("display_name", displayName.trim())
        .put("password", password)
        .put("role", role)
        .toString()
    val response = request("${normalize(baseUrl)}/api/v1/admin/users", "POST", body, token)
    return parseUser(JSONObject(response))
}

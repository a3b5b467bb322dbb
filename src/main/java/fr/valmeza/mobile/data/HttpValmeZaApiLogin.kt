/*
 * Posts the username and password to the login endpoint without a token and returns the reply's
 * access_token string. getString throws JSONException if that key is missing.
 */
package fr.valmeza.mobile.data

import org.json.JSONObject

internal suspend fun HttpValmeZaApi.loginRequest(username: String, password: String, baseUrl: String): String {
    val body = JSONObject().put("username", username).put("password", password).toString()
    val response = request("${normalize(baseUrl)}/api/v1/auth/login", "POST", body)
    return JSONObject(response).getString("access_token")
}

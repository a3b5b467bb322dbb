/*
 * Holds an access token plus a username and role that default when omitted.
 */
package fr.valmeza.mobile.domain

data class Session(
    val accessToken: String,
    val username: String = "",
    val role: String = "",
)

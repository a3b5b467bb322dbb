/*
 * Holds a user's id, username, display name and role as plain strings.
 */
package fr.valmeza.mobile.domain

data class CurrentUser(
    val id: String,
    val username: String,
    val displayName: String,
    val role: String,
)

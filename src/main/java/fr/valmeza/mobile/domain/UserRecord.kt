/*
 * Immutable user value; data-class equality compares id, names, role and active flag.
 */
package fr.valmeza.mobile.domain

data class UserRecord(
    val id: String,
    val username: String,
    val displayName: String,
    val role: String,
    val active: Boolean,
)

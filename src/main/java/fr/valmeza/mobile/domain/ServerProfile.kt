/*
 * Stores one server entry; new instances default to isDefault true and lastOpenedAt zero.
 */
package fr.valmeza.mobile.domain

data class ServerProfile(
    val localId: String,
    val displayName: String,
    val baseUrl: String,
    val instanceId: String,
    val instanceName: String,
    val serverVersion: String,
    val isDefault: Boolean = true,
    val lastOpenedAt: Long = 0,
)

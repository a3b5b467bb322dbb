/*
 * Holds a location with an optional parent id, code and description, plus an active flag.
 */
package fr.valmeza.mobile.domain

data class LocationRecord(
    val id: String,
    val parentId: String?,
    val name: String,
    val code: String?,
    val description: String?,
    val active: Boolean,
)

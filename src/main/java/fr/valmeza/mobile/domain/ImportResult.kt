/*
 * Carries created and updated counts for locations, containers and items, as plain integers.
 */
package fr.valmeza.mobile.domain

data class ImportResult(
    val locationsCreated: Int, val locationsUpdated: Int,
    val containersCreated: Int, val containersUpdated: Int,
    val itemsCreated: Int, val itemsUpdated: Int,
)

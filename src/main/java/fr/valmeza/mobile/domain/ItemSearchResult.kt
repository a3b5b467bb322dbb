/*
 * Describes one item hit together with its container's id, reference and name, plus location text.
 */
package fr.valmeza.mobile.domain

data class ItemSearchResult(
    val id: String,
    val name: String,
    val containerId: String,
    val containerReference: String,
    val containerName: String,
    val location: String,
    val quantity: Double?,
    val position: String?,
)

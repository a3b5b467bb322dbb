/*
 * Lighter container view without type, status or version; primaryPhotoId defaults to null.
 */
package fr.valmeza.mobile.domain

data class ContainerSummary(
    val id: String,
    val reference: String,
    val name: String,
    val description: String?,
    val locationId: String,
    val itemCount: Int,
    val primaryPhotoId: String? = null,
)

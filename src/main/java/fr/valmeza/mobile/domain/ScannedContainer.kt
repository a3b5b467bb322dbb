/*
 * Holds one scanned container; description and primaryPhotoId may be null.
 */
package fr.valmeza.mobile.domain

data class ScannedContainer(
    val id: String,
    val reference: String,
    val name: String,
    val description: String?,
    val itemCount: Int,
    val primaryPhotoId: String? = null,
)

/*
 * Immutable value holding a container's full fields, including its version counter and item count.
 */
package fr.valmeza.mobile.domain

data class ContainerRecord(
    val id: String,
    val reference: String,
    val name: String,
    val typeId: String,
    val locationId: String,
    val description: String?,
    val status: String,
    val version: Int,
    val itemCount: Int,
    val primaryPhotoId: String? = null,
)

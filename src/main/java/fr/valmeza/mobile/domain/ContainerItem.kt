/*
 * One item placed in a container; version is the server's counter for concurrent edits.
 */
package fr.valmeza.mobile.domain

data class ContainerItem(
    val id: String,
    val name: String,
    val quantity: Double?,
    val position: String?,
    val notes: String?,
    val version: Int,
)

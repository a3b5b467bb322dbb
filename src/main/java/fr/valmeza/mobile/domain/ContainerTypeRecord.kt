/*
 * Describes a container type; an omitted sortOrder is 0 and active is true.
 */
package fr.valmeza.mobile.domain

data class ContainerTypeRecord(
    val id: String,
    val code: String,
    val name: String,
    val sortOrder: Int = 0,
    val active: Boolean = true,
)

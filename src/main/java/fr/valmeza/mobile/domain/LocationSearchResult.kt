/*
 * Holds one location hit; parentId and code may be null.
 */
package fr.valmeza.mobile.domain

data class LocationSearchResult(
    val id: String,
    val parentId: String?,
    val name: String,
    val code: String?,
)

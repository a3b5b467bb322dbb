/*
 * Records one change entirely as strings; createdAt stays plain text.
 */
package fr.valmeza.mobile.domain

data class RecentChange(
    val actorName: String,
    val subject: String,
    val entityType: String,
    val action: String,
    val createdAt: String,
)

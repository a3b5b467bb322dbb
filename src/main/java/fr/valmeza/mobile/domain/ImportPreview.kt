/*
 * Groups a validity flag, create and existing counts for each record kind, and error and warning
 * messages.
 */
package fr.valmeza.mobile.domain

data class ImportPreview(
    val valid: Boolean,
    val locations: ImportChangeSet,
    val containers: ImportChangeSet,
    val items: ImportChangeSet,
    val errors: List<String>,
    val warnings: List<String>,
)

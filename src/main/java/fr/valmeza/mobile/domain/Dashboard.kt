/*
 * Snapshot of container, object and photo counts and storage sizes, with byte figures held as
 * Long, plus a list of RecentChange entries.
 */
package fr.valmeza.mobile.domain

data class Dashboard(
    val containerCount: Int,
    val emptyContainerCount: Int,
    val objectCount: Int,
    val containersWithoutLocation: Int,
    val containersWithoutPhoto: Int,
    val photoCount: Int,
    val photoBytes: Long,
    val databaseBytes: Long,
    val backupBytes: Long,
    val totalStorageBytes: Long,
    val recentChanges: List<RecentChange>,
)

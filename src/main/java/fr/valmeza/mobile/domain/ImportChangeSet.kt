/*
 * Holds two counts for one record kind: records to create and records already existing.
 */
package fr.valmeza.mobile.domain

data class ImportChangeSet(val create: Int, val existing: Int)

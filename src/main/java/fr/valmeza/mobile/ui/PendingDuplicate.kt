/*
 * Holds a container item, a requested name, a quantity to add and
 * a finish flag.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ContainerItem

internal data class PendingDuplicate(
    val item: ContainerItem,
    val requestedName: String,
    val quantityToAdd: Int,
    val finish: Boolean,
)

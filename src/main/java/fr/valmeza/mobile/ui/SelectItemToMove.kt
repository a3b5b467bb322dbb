/*
 * A callback that stores this item as the pending move target, replacing any item set before.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.domain.ContainerItem

internal class SelectItemToMove(
    private val item: ContainerItem,
    private val toMove: MutableState<ContainerItem?>,
) : () -> Unit {

    override fun invoke() {
        toMove.value = item
    }
}

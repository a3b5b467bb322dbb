/*
 * A callback that stores this item as the pending removal, replacing any item already set.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.domain.ContainerItem

internal class SelectItemToRemove(
    private val item: ContainerItem,
    private val toRemove: MutableState<ContainerItem?>,
) : () -> Unit {

    override fun invoke() {
        toRemove.value = item
    }
}

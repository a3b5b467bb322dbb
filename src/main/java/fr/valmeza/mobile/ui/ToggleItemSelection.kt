/*
 * A callback that flips one item's membership in the selected-id set, replacing the set with a new
 * one instead of mutating it.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.domain.ContainerItem

internal class ToggleItemSelection(
    private val item: ContainerItem,
    private val selectedItems: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        selectedItems.value =
            if (item.id in selectedItems.value) selectedItems.value - item.id
            else selectedItems.value + item.id
    }
}

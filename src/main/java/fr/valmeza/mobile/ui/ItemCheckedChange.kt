/*
 * A checkbox callback that adds the item's id when checked and removes it otherwise; repeating the
 * same value leaves the set unchanged.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.domain.ContainerItem

internal class ItemCheckedChange(
    private val item: ContainerItem,
    private val selectedItems: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        selectedItems.value =
            if (checked) selectedItems.value + item.id else selectedItems.value - item.id
    }
}

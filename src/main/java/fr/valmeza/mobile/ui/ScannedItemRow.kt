/*
 * Draws one list item as a bordered white card. While selection mode is on, a click adds the item's
 * id to the shared selection set or removes it.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.valmeza.mobile.domain.ContainerItem

/** Une ligne d'objet, cliquable en mode sélection pour la cocher ou la décocher. */
@Composable
fun LazyItemScope.ScannedItemRow(
    items: List<ContainerItem>,
    index: Int,
    selectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<String>>,
    toMove: MutableState<ContainerItem?>,
    toRemove: MutableState<ContainerItem?>,
) {
    val item = items[index]
    // The toggle lambda is remembered per item, so it is rebuilt only when the item at this index
    // changes.
    val onClick = remember(item) { ToggleItemSelection(item, selectedItems) }

    // Clicks are disabled outside selection mode.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = selectionMode.value, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, Color(0xFFE9E2BE)),
    ) {
        ScannedItemRowContent(item, selectionMode, selectedItems, toMove, toRemove)
    }
}

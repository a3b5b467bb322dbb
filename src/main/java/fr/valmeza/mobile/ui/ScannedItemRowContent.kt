/*
 * Draws one row for an item in a scanned container: its name, a line with quantity and position,
 * and its notes. All state arrives as MutableState holders owned by the caller. The row reads
 * selectionMode, adds or removes the item's id in selectedItems, and writes the item into itemToMove or
 * itemToRemove when a button is tapped. The checkbox and the two action buttons never
 * appear together, since selectionMode.value switches between them.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.domain.ContainerItem

@Composable
internal fun ScannedItemRowContent(
    item: ContainerItem,
    selectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<String>>,
    itemToMove: MutableState<ContainerItem?>,
    itemToRemove: MutableState<ContainerItem?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectionMode.value) {
            // The callback is remembered per item and reads selectedItems.value only when invoked,
            // so it adds or removes the id against the latest set.
            Checkbox(
                checked = item.id in selectedItems.value,
                onCheckedChange = remember(item) { ItemCheckedChange(item, selectedItems) },
            )
        }
        // Weight 1f gives this column all leftover width, so the checkbox and buttons keep their
        // natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.name,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // A null quantity yields no text. The "s" suffix appears only above 1.0: 1.0 and 0.5
            // stay singular, while 2.0 gives "exemplaires".
            val quantityText = item.quantity?.let { quantity ->
                "${formatQuantity(quantity)} exemplaire${if (quantity > 1.0) "s" else ""}"
            }
            // Null parts are dropped before joining, so the separator appears only when both
            // exist. With both null the text is empty and the line is skipped.
            val metaText = listOfNotNull(quantityText, item.position).joinToString(" · ")
            if (metaText.isNotBlank()) {
                Text(
                    metaText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // Non-null notes always render, clipped to two lines.
            item.notes?.let { notes ->
                Text(
                    notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 2,
                )
            }
        }
        if (!selectionMode.value) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These buttons only publish the item to the caller's holders and take no other
                // action.
                TextButton(
                    onClick = remember(item) { SelectItemToMove(item, itemToMove) },
                    modifier = Modifier.heightIn(min = 34.dp),
                    contentPadding = PaddingValues(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(ScannedItemLabels.Move)
                }
                TextButton(
                    onClick = remember(item) { SelectItemToRemove(item, itemToRemove) },
                    modifier = Modifier.heightIn(min = 34.dp),
                    contentPadding = PaddingValues(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(ScannedItemLabels.Remove)
                }
            }
        }
    }
}

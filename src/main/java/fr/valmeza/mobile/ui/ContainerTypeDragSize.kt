/*
 * Size-change callback for a type row. It records the row's height as the drag row height while no
 * drag is active or while this row is the dragged one, so other rows never overwrite it mid-drag.
 * A height of 0 is stored as 1.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import fr.valmeza.mobile.domain.ContainerTypeRecord

internal class ContainerTypeDragSize(
    private val value: ContainerTypeRecord,
    private val draggedId: MutableState<String?>,
    private val draggedRowHeight: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        if (draggedId.value == null || draggedId.value == value.id) {
            draggedRowHeight.floatValue = size.height.toFloat().coerceAtLeast(1f)
        }
    }
}

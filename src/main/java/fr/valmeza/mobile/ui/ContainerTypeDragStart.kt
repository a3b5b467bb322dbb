/*
 * Drag-start callback for a type row. It marks this row's id as dragged and resets the drag
 * distance to zero, ignoring the start offset.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import fr.valmeza.mobile.domain.ContainerTypeRecord

internal class ContainerTypeDragStart(
    private val value: ContainerTypeRecord,
    private val draggedId: MutableState<String?>,
    private val dragDistance: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggedId.value = value.id
        dragDistance.floatValue = 0f
    }
}

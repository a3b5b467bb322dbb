/*
 * Reorders a list of container types when a row is long-pressed and dragged, then saves the new
 * order. The handler reads the live order from orderedValues and writes each reordered list into
 * values. It tracks the drag in draggedId and dragDistance, and resets both on end or cancel. On
 * drag end it starts a coroutine that sends every record's position, then increments refresh, or
 * puts the failure message into error.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragReorderHandler(
    private val value: ContainerTypeRecord,
    private val draggedId: MutableState<String?>,
    private val dragDistance: MutableFloatState,
    private val scope: CoroutineScope,
    private val orderedValues: State<List<ContainerTypeRecord>>,
    private val api: HttpValmeZaApi,
    private val profile: ServerProfile,
    private val token: String,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
    private val draggedRowHeight: MutableFloatState,
    private val values: MutableState<List<ContainerTypeRecord>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = ContainerTypeDragStart(value, draggedId, dragDistance),
            onDragEnd = {
                draggedId.value = null
                dragDistance.floatValue = 0f
                scope.launch {
                    try {
                        // Persist the new order with sort positions spaced by 10
                        orderedValues.value.forEachIndexed { index, record ->
                            api.updateContainerType(
                                profile.baseUrl,
                                token,
                                record,
                                record.name,
                                index * 10,
                                record.active,
                            )
                        }
                        // This runs only after every update call has returned. If a call throws
                        // partway, the earlier records stay saved and refresh is not bumped.
                        refresh.intValue++
                    } catch (throwable: Throwable) {
                        error.value = throwable.message
                    }
                }
            },
            onDragCancel = {
                draggedId.value = null
                dragDistance.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragDistance.floatValue += dragAmount.y
                val currentIndex = orderedValues.value.indexOfFirst { it.id == value.id }
                val threshold = draggedRowHeight.floatValue * 0.55f
                val targetIndex = when {
                    // The row swaps once the drag passes 55% of a row. With a 100 px row the
                    // threshold is 55, so a 60 px drag down targets the next index.
                    dragDistance.floatValue > threshold -> currentIndex + 1
                    dragDistance.floatValue < -threshold -> currentIndex - 1
                    else -> currentIndex
                }
                if (
                    currentIndex >= 0 &&
                    targetIndex in orderedValues.value.indices &&
                    targetIndex != currentIndex
                ) {
                    // The dragged record moves one slot per event, which keeps the targetIndex
                    // bounds check enough to prevent out-of-range moves.
                    val mutable = orderedValues.value.toMutableList()
                    val moved = mutable.removeAt(currentIndex)
                    mutable.add(targetIndex, moved)
                    values.value = mutable
                    // This rebases the offset onto the new slot. A 60 px drag down becomes -40
                    // after the swap, so the row needs another 95 px down before it moves again.
                    dragDistance.floatValue += if (targetIndex > currentIndex) -draggedRowHeight.floatValue else draggedRowHeight.floatValue
                }
            },
        )
    }
}

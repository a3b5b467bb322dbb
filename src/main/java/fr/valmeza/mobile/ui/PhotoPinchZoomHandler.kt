/*
 * Handles pinch-zoom and panning for one photo by reading and writing that photo's entries in the
 * shared zoom and offset maps. Each gesture starts at the first touch and ends when no pointer is
 * pressed. Every pointer event in between starts from the stored scale, multiplies in the pinch
 * factor, adds the pan, clamps both and writes them back. The viewport size is read on every
 * event, so the offset limits follow the current layout.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize

internal fun photoPinchZoomHandler(
    photoZoom: SnapshotStateMap<String, Float>,
    photoId: String,
    photoOffset: SnapshotStateMap<String, Offset>,
    viewportSize: MutableState<IntSize>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            // Only pressed pointers count, so when one finger lifts the gesture continues as a
            // one-finger pan.
            val pointerCount = event.changes.count { it.pressed }
            val currentScale = photoZoom[photoId] ?: 1f
            // Single-finger drags are only taken over while the photo is zoomed in
            val shouldHandle = pointerCount >= 2 || currentScale > 1.01f
            if (shouldHandle) {
                val zoomChange = if (pointerCount >= 2) event.calculateZoom() else 1f
                val panChange = event.calculatePan()
                // The scale stays between 1 and 5. For example, a stored 4 times a pinch factor of
                // 1.5 gives 6, which is clamped to 5.
                val newScale = (currentScale * zoomChange).coerceIn(1f, 5f)
                // Changes are consumed only when handled, so a one-finger drag on an unzoomed
                // photo is left for other handlers.
                event.changes.forEach { it.consume() }
                // Scales close to 1 snap to exactly 1 and the offset resets.
                if (newScale <= 1.01f) {
                    photoZoom[photoId] = 1f
                    photoOffset[photoId] = Offset.Zero
                } else {
                    // Keep the scaled photo covering the viewport
                    val size = viewportSize.value
                    // Half the extra width on each side. A 1000 px viewport at scale 2.5 allows x
                    // offsets within ±750.
                    val maxOffsetX = (size.width * (newScale - 1f)) / 2f
                    val maxOffsetY = (size.height * (newScale - 1f)) / 2f
                    val currentOffset = photoOffset[photoId] ?: Offset.Zero
                    val nextOffset = currentOffset + panChange
                    photoZoom[photoId] = newScale
                    photoOffset[photoId] = Offset(
                        x = nextOffset.x.coerceIn(-maxOffsetX, maxOffsetX),
                        y = nextOffset.y.coerceIn(-maxOffsetY, maxOffsetY),
                    )
                }
            }
        } while (event.changes.any { it.pressed })
    }
}

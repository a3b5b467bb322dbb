/*
 * Toggles one photo's zoom on double tap, writing to the per-photo zoom and offset maps that the
 * pinch handler also reads and writes.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun photoDoubleTapHandler(
    photoZoom: SnapshotStateMap<String, Float>,
    photoId: String,
    photoOffset: SnapshotStateMap<String, Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onDoubleTap = {
        val current = photoZoom[photoId] ?: 1f
        if (current > 1.01f) {
            photoZoom[photoId] = 1f
            photoOffset[photoId] = Offset.Zero
        } else {
            photoZoom[photoId] = 2.5f
            photoOffset[photoId] = Offset.Zero
        }
    })
}

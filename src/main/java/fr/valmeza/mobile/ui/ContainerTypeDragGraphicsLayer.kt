/*
 * Graphics-layer block for one type row. Only the row whose id matches the shared dragged id moves
 * vertically by the shared drag distance and is drawn slightly enlarged (1.015), translucent and
 * raised. Other rows are left untouched.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

import fr.valmeza.mobile.domain.ContainerTypeRecord

internal class ContainerTypeDragGraphicsLayer(
    private val value: ContainerTypeRecord,
    private val draggedId: MutableState<String?>,
    private val dragDistance: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (draggedId.value == value.id) {
            graphicsLayer.translationY = dragDistance.floatValue
            graphicsLayer.scaleX = 1.015f
            graphicsLayer.scaleY = 1.015f
            graphicsLayer.alpha = 0.96f
            graphicsLayer.shadowElevation = 18f
        }
    }
}

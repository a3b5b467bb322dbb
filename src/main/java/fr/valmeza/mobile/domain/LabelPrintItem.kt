/*
 * Describes labels to print for one container, with width, height, orientation and quantity.
 */
package fr.valmeza.mobile.domain

data class LabelPrintItem(
    val containerId: String,
    val width: Double,
    val height: Double,
    val orientation: String,
    val quantity: Int,
    val allowRotate: Boolean = true,
)

/*
 * Holds a label format's name with its width and height in millimetres.
 */
package fr.valmeza.mobile.ui

internal data class LabelFormat(
    val label: String,
    val width: Double,
    val height: Double,
)

/*
 * Holds a label with its width and height, visible only inside this file.
 */
package fr.valmeza.mobile.ui

private data class LabelFormat(
    val label: String,
    val width: Double,
    val height: Double,
)

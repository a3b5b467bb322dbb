/*
 * The words of an item row's two buttons.
 */
package fr.valmeza.mobile.ui

internal object ScannedItemLabels {
    const val Move = "Déplacer"
    const val Remove = "Retirer"
}

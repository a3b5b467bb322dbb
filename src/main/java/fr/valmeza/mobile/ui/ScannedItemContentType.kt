/*
 * Turns a per-item content-type function into an index lookup over the given list. Its result,
 * including null, is passed through unchanged.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ContainerItem

/** Type de contenu de l'objet à l'index donné, calculé par la fonction de type. */
class ScannedItemContentType(
    private val contentType: (ContainerItem) -> Any?,
    private val items: List<ContainerItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

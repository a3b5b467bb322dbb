/*
 * Turns a per-item key function into an index lookup. An index outside the list throws from the
 * list access.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ContainerItem

/** Clé de l'objet à l'index donné, calculée par la fonction de clé. */
class ScannedItemKey(
    private val key: (ContainerItem) -> Any,
    private val items: List<ContainerItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

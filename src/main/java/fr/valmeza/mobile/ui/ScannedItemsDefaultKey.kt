/*
 * A key function that returns null for any item.
 */
package fr.valmeza.mobile.ui

object ScannedItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

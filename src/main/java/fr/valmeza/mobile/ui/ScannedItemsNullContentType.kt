/*
 * A content-type function that returns null for any item.
 */
package fr.valmeza.mobile.ui

object ScannedItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

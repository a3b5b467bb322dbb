/*
 * A content-type function that maps every item to null, whatever the item is.
 */
package fr.valmeza.mobile.ui

object UsersNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

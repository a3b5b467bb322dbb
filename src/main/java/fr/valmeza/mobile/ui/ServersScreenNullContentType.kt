/*
 * Returns null for every item, so all list items share one null content type.
 */
package fr.valmeza.mobile.ui

object ServersScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

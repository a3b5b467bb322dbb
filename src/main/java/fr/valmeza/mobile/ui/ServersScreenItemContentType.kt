/*
 * Looks up the item at the index, then calls contentType on it. An out-of-range index throws
 * during the list access, before contentType runs.
 */
package fr.valmeza.mobile.ui

// Maps a list index to the content type of the item at that index.
class ServersScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

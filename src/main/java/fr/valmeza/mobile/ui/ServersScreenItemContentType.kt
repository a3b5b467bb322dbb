/*
 * Looks up the item at the index, then calls contentType on it. An out-of-range index throws
 * during the list access, before contentType runs.
 */
package fr.valmeza.mobile.ui

// Maps a list index to the content type of the item at that index.
public class ServersScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = contentType(items[index])
}

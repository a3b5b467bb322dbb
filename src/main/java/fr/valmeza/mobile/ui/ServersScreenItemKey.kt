/*
 * Converts an index to an item and then to its key, and an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package fr.valmeza.mobile.ui

// Maps a list index to the key of the item at that index.
class ServersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

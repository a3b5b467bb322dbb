/*
 * Converts an index to an item and then to its key, and an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package fr.valmeza.mobile.ui

// Maps a list index to the key of the item at that index.
public class ServersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = key(items[index])
}

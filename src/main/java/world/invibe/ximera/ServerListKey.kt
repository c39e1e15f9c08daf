/*
 * Turns an item-based key function into an index-based one by looking up the index in the given
 * list.
 */
package world.invibe.ximera

internal class ServerListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

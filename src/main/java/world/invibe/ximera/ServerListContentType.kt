/*
 * Turns an item-based content-type function into an index-based one by looking up the index in the
 * given list.
 */
package world.invibe.ximera

internal class ServerListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

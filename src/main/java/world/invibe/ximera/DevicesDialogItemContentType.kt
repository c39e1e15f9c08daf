package world.invibe.ximera

/**
 * Builds the LazyColumn per-device content-type callback (`items(contentType = ...)`).
 */
class DevicesDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Passes the item at index, not the index, to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

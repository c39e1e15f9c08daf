package world.invibe.ximera

/**
 * Builds the LazyColumn per-device stable key callback (`items(key = ...)`).
 */
class DevicesDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Passes the item at index, not the index, to key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

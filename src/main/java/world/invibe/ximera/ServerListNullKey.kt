package world.invibe.ximera

/**
 * Key function that returns null for every item.
 */
internal object ServerListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

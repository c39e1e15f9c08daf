package world.invibe.ximera

/**
 * Content-type function that returns null for every item.
 */
internal object ServerListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

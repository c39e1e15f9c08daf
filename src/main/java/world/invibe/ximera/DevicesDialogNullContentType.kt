package world.invibe.ximera

/**
 * Returns null for every input, so every item has the same content type.
 */
object DevicesDialogNullContentType : (Any?) -> Void? { override fun invoke(input: Any?): Void? = null }

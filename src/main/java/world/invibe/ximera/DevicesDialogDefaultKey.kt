package world.invibe.ximera

/**
 * Returns null for every input, so no item gets an explicit key.
 */
object DevicesDialogDefaultKey : (Any?) -> Void? { override fun invoke(input: Any?): Void? = null }

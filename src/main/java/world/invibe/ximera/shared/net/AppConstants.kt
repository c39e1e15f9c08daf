package world.invibe.ximera.shared.net

/** Network timeouts shared by control-plane calls. */
object AppConstants {
    /** Upper bound for one feedback POST, logs included. */
    const val FEEDBACK_POST_TIMEOUT_MS: Long = 20_000L
}

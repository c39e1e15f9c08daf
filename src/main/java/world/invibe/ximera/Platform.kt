package world.invibe.ximera

/**
 * JVMPlatform fixes each value once, when constructed.
 */
interface Platform {
    val name: String
    val language: String
    /** Stable per-device hardware id. */
    val hwid: String
    /** Device category, e.g. "desktop". */
    val kind: String
    /** Friendly device model label. */
    val deviceModel: String
}

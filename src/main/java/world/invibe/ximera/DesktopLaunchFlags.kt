package world.invibe.ximera

/**
 * Desktop-only launch/session flags.
 */
object DesktopLaunchFlags {
    /** True when the JVM desktop app was started as a background service. */
    @Volatile
    var backgroundService: Boolean = false
}

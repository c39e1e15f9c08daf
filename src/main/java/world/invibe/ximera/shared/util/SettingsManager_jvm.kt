package world.invibe.ximera.shared.util

/**
 * Builds a new JvmSettingsManager on every call, so holders like AppInbox keep one instance.
 */
fun getSettingsManager(): SettingsManager = JvmSettingsManager()

/** The app's settings store, shared by every caller. */
@get:JvmName("sharedSettingsManager")
val settingsManager: SettingsManager by lazy { getSettingsManager() }

package world.invibe.ximera.shared.util

/**
 * Builds a new JvmSettingsManager on every call, so holders like AppInbox keep one instance.
 */
actual fun getSettingsManager(): SettingsManager = JvmSettingsManager()

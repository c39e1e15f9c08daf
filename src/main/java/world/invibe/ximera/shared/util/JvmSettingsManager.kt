/*
 * Stores string and boolean settings in the current user's Java Preferences tree under one node.
 * Reads return the caller's default when a key is absent.
 */
package world.invibe.ximera.shared.util

import java.util.prefs.Preferences

/**
 * JVM/Desktop implementation of SettingsManager, backed by java.util.prefs.Preferences.
 */
class JvmSettingsManager : SettingsManager {
    /**
     * Preferences may write changes to their backing store later rather than on each put.
     */
    private val prefs: Preferences = Preferences.userRoot().node("world.invibe.ximera.settings")
    
    override fun setString(key: String, value: String) {
        prefs.put(key, value)
    }

    override fun getString(key: String, defaultValue: String): String {
        return prefs.get(key, defaultValue)
    }

    override fun setBoolean(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }
}

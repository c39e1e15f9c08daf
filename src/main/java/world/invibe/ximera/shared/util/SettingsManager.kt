/*
 * Declares a key-value settings store for strings and booleans, where each getter takes a fallback
 * default.
 */
package world.invibe.ximera.shared.util

interface SettingsManager {
    fun setString(key: String, value: String)
    fun getString(key: String, defaultValue: String): String
    fun setBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
}

/*
 * Keeps the platform push token and its platform name in settings under two fixed keys, read back
 * with an empty-string default when unset.
 */
package world.invibe.ximera.shared.inbox

import world.invibe.ximera.shared.util.settingsManager

/**
 * Local storage for the platform push token and its platform name.
 */
object PushTokenStore {

    private const val TOKEN_KEY = "push_token"
    private const val PLATFORM_KEY = "push_platform"

    /**
     * Both values are trimmed before writing, so a padded token is stored and later returned
     * without surrounding whitespace.
     */
    fun set(token: String, platform: String) {
        val settings = settingsManager
        settings.setString(TOKEN_KEY, token.trim())
        settings.setString(PLATFORM_KEY, platform.trim())
    }

    fun current(): String = settingsManager.getString(TOKEN_KEY, "")

    fun platform(): String = settingsManager.getString(PLATFORM_KEY, "")
}

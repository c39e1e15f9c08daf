package world.invibe.ximera.shared.net

import world.invibe.ximera.nowMillis
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.settingsManager

/**
 * Persists the last token check outcome for one token so startup can decide
 * whether to skip the login screen before validating online.
 */
class TokenCheckCache(private val settings: SettingsManager,
                      private val nowMs: () -> Long = { nowMillis }) {

    fun get(token: String): TokenCheckEntry? {
        if (token.isEmpty()) return null
        // Only one entry is stored, so a check for another token reads as no entry.
        val entry = parse(settings.getString(SETTINGS_KEY, "")) ?: return null
        return if (entry.token == token) entry else null
    }

    fun put(token: String, valid: Boolean) {
        // An empty token is never stored, since parse rejects an empty token field.
        if (token.isEmpty()) {
            clear()
            return
        }
        settings.setString(
            SETTINGS_KEY,
            serialize(TokenCheckEntry(token, valid, nowMs()))
        )
    }

    fun clear() {
        settings.setString(SETTINGS_KEY, "")
    }

    companion object {
        /** Global singleton backed by the shared settings manager. */
        val shared: TokenCheckCache by lazy { TokenCheckCache(settingsManager) }

        const val SETTINGS_KEY = "token_check_v1"

        /** Format: `validFlag|checkedAtMs|token`. */
        fun serialize(entry: TokenCheckEntry): String =
            "${if (entry.valid) "1" else "0"}|${entry.checkedAtMs}|${entry.token}"

        fun parse(raw: String): TokenCheckEntry? {
            if (raw.isEmpty()) return null
            // Limit 3 keeps any '|' inside the token, so "1|500|a|b" parses to token "a|b".
            val parts = raw.split("|", limit = 3)
            if (parts.size != 3) return null
            // Any flag other than "0" or "1" makes the whole entry unreadable, not merely invalid.
            val valid = when (parts[0]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            val checkedAt = parts[1].toLongOrNull() ?: return null
            val token = parts[2]
            // Keeps get() and put() consistent: an entry for an empty token is never returned.
            if (token.isEmpty()) return null
            return TokenCheckEntry(token = token, valid = valid, checkedAtMs = checkedAt)
        }

        /** True when the cached check marks the current token as valid. */
        fun shouldSkipLoginScreen(token: String, cache: TokenCheckEntry?): Boolean =
            token.isNotEmpty() && cache != null && cache.token == token && cache.valid

        /**
         * Whether to restore a persisted session: yes for a non-empty token unless
         * the cache marks that same token as invalid.
         */
        fun shouldRestoreSession(token: String, cache: TokenCheckEntry?): Boolean {
            if (token.isEmpty()) return false
            // A cached result for this exact token decides. With no entry, or one for another
            // token, restoring goes ahead before checking online.
            if (cache != null && cache.token == token) return cache.valid
            return true
        }

        /** True for guest sessions, 401/403 responses or explicit auth error messages. */
        fun isHardAuthFailure(isGuest: Boolean, httpStatus: Int?, message: String?): Boolean {
            if (isGuest) return true
            if (httpStatus == 401 || httpStatus == 403) return true
            // A null message counts as empty, so it matches neither phrase.
            val msg = message.orEmpty()
            return msg.contains("Guest tokens cannot authenticate", ignoreCase = true)
                || msg.contains("Invalid token", ignoreCase = true)
        }
    }
}

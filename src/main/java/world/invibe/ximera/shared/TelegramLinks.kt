/*
 * Builds Telegram bot links and a localized settings button label from a bot name and an optional
 * code.
 */
package world.invibe.ximera.shared

object TelegramLinks {
    fun normalizeUsername(username: String): String {
        return username.trim().trimStart('@')
    }

    fun settingsButtonLabel(isRu: Boolean, hasToken: Boolean, linked: Boolean): String {
        return when {
            linked -> if (isRu) "Telegram привязан" else "Telegram linked"
            hasToken -> if (isRu) "Привязать в Telegram" else "Link in Telegram"
            else -> if (isRu) "Telegram-бот" else "Telegram bot"
        }
    }

    fun botUrl(username: String): String {
        val normalized = normalizeUsername(username)
        // After normalizing, names under five characters yield no link; for example "@abc" becomes
        // "abc" and returns an empty string.
        if (normalized.length < 5) return ""
        return "https://t.me/$normalized"
    }

    fun bindUrl(username: String, code: String): String {
        val base = botUrl(username)
        val token = code.trim()
        return when {
            base.isEmpty() -> ""
            // A blank code gives the plain bot link; otherwise the trimmed code becomes the start
            // parameter.
            token.isEmpty() -> base
            else -> "$base?start=$token"
        }
    }

    fun resolveOpenUrl(ticketUrl: String, username: String, code: String): String {
        val direct = ticketUrl.trim()
        // A ticket link already on t.me is used as is, and the username and code are ignored.
        if (direct.startsWith("https://t.me/")) return direct
        val name = username.ifBlank { "ExampleAssistant" }
        return bindUrl(name, code)
    }
}

/*
 * Throttling rules. A foreground catalog fetch is allowed when none has succeeded yet (timestamp ≤
 * 0) or after 60 s. Telegram status is logged only when linked or guest changes.
 */
package world.invibe.ximera.shared.vpn

/** Частота REST catalog при возврате приложения на экран (не спамить API). */
object CatalogRefreshPolicy {
    const val MIN_FOREGROUND_INTERVAL_MS: Long = 60_000L

    fun shouldFetchOnForeground(lastSuccessAtMs: Long, nowMs: Long): Boolean {
        if (lastSuccessAtMs <= 0L) return true
        // Example: last at 10_000 and now 70_000 → 60_000 ≥ 60_000 → fetch.
        return nowMs - lastSuccessAtMs >= MIN_FOREGROUND_INTERVAL_MS
    }

    fun shouldLogTelegramStatus(
        lastLinked: Boolean?,
        lastGuest: Boolean?,
        linked: Boolean,
        guest: Boolean,
    ): Boolean = lastLinked != linked || lastGuest != guest
}

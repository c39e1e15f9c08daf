package world.invibe.ximera.shared.net

import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Persistent + in-memory cache of ping results per server endpoint.
 *
 * Measurements are keyed by the endpoint the ping targets (see [pingTarget]),
 * so relay and direct timings are kept as separate entries.
 *
 * Storage format (per endpoint key):
 *   value: `<pingMs or "-">|<measuredAtMillis>`
 *   `pingMs` is the ping RTT in ms, or `-` when the last attempt failed.
 */
class ServerPingCache(
    private val settings: SettingsManager,
    private val nowMs: () -> Long = { getNowMillis() },
) {
    companion object {
        /** Shared default instance. */
        val shared: ServerPingCache by lazy { ServerPingCache(getSettingsManager()) }

        /** TTL for a successful ping measurement. */
        const val FRESH_ONLINE_TTL_MS: Long = 90_000L

        /** TTL for an unreachable measurement. */
        const val FRESH_OFFLINE_TTL_MS: Long = 15_000L

        /** TCP-connect timeout. */
        const val CONNECT_TIMEOUT_MS: Long = 1_000L

        /** Interval between periodic ping refreshes. */
        const val PERIODIC_INTERVAL_MS: Long = 30_000L

        /** Maximum concurrent pings. */
        const val MAX_CONCURRENT_PINGS: Int = 6

        /**
         * The prefix keeps ping entries apart from other settings keys.
         */
        private fun cacheKey(endpointKey: String) = "server_ping_$endpointKey"

        /**
         * Stable per-endpoint cache key. Relay-backed servers use the relay
         * connect host/TCP port; direct servers use address/TCP port.
         */
        fun endpointKey(server: ServerInfo, relayEnabled: Boolean): String {
            val (host, port) = pingTarget(server, relayEnabled)
            return "$host:$port"
        }

        fun pingTarget(server: ServerInfo, relayEnabled: Boolean): Pair<String, Int> =
            if (relayEnabled && server.hasRelay()) {
                // Toggling relay changes the key, so the relay and direct measurements never
                // overwrite each other.
                server.resolvedConnectAddress() to server.resolvedConnectTcpPort()
            } else {
                server.address to server.resolvedTcpPort()
            }

        /**
         * Pure freshness predicate.
         * Offline (null ping) measurements use [FRESH_OFFLINE_TTL_MS];
         * online measurements use [FRESH_ONLINE_TTL_MS].
         */
        fun isFresh(entry: PingCacheEntry, nowMs: Long): Boolean {
            val age = nowMs - entry.measuredAtMs
            if (age < 0L) return false // clock went backwards — treat as stale
            // Example: a 40 ms entry measured 60_000 ms ago is fresh (under 90_000); a failed
            // entry of that age is stale (over 15_000).
            val ttl = if (entry.pingMs != null) FRESH_ONLINE_TTL_MS else FRESH_OFFLINE_TTL_MS
            return age < ttl
        }

        /**
         * Parse the persisted payload format `<pingMs|->|<measuredAtMs>`.
         * Returns null on malformed input.
         */
        fun parse(raw: String): PingCacheEntry? {
            if (raw.isEmpty()) return null
            // Limit 2 keeps any later "|" in the timestamp part, so "5|1|2" fails the timestamp
            // parse and returns null.
            val parts = raw.split("|", limit = 2)
            if (parts.size != 2) return null
            val measuredAt = parts[1].toLongOrNull() ?: return null
            // An empty ping field counts as a failed attempt, so "|123" parses like "-|123".
            val ping: Long? = when (val s = parts[0]) {
                "-", "" -> null
                else -> s.toLongOrNull() ?: return null
            }
            // Negative round-trip times are rejected as malformed rather than stored.
            if (ping != null && ping < 0L) return null
            return PingCacheEntry(pingMs = ping, measuredAtMs = measuredAt)
        }

        fun serialize(entry: PingCacheEntry): String {
            // A failed ping is written as "-", which parse maps back to null.
            val pingStr = entry.pingMs?.toString() ?: "-"
            return "$pingStr|${entry.measuredAtMs}"
        }
    }

    // In-memory mirror — primed lazily from SettingsManager on first successful read for each key.
    private val memory = mutableMapOf<String, PingCacheEntry>()

    /** Cached entry for the selected endpoint (in-memory hit, else loaded from settings). */
    fun get(server: ServerInfo, relayEnabled: Boolean): PingCacheEntry? {
        val key = endpointKey(server, relayEnabled)
        // Memory wins once primed; a missing or unparsable stored payload returns null and is not
        // cached, so the next call reads settings again.
        memory[key]?.let { return it }
        val parsed = parse(settings.getString(cacheKey(key), "")) ?: return null
        memory[key] = parsed
        return parsed
    }

    /** True when the selected endpoint has a non-stale ping measurement. */
    fun isFresh(entry: PingCacheEntry): Boolean = isFresh(entry, nowMs())

    /** Record a measurement for the selected endpoint. */
    fun put(server: ServerInfo, pingMs: Long?, relayEnabled: Boolean) {
        val key = endpointKey(server, relayEnabled)
        // The timestamp comes from the injected clock, so isFresh and stored entries share one
        // time source.
        val entry = PingCacheEntry(pingMs = pingMs, measuredAtMs = nowMs())
        memory[key] = entry
        settings.setString(cacheKey(key), serialize(entry))
    }
}

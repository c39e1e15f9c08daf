package world.invibe.ximera.shared.net

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * Lightweight HTTP client for control plane communication.
 */
class ControlPlaneClient {

    private fun applyTrafficQuota(auth: AuthResponse, token: String) {
        val used = auth.usedBytes?.trim()?.toLongOrNull()
        val limit = auth.trafficLimit?.trim()?.toLongOrNull()
        // Days with unparsable or negative byte counts, or a blank day label, are dropped rather
        // than failing the whole history.
        val history = auth.trafficHistory.mapNotNull { day ->
            val bytes = day.bytes?.trim()?.toLongOrNull() ?: return@mapNotNull null
            if (day.day.isBlank() || bytes < 0L) return@mapNotNull null
            DailyTrafficBucket(day = day.day, bytes = bytes)
        }
        // A non-positive parsed limit is logged as unlimited.
        println(
            "[ControlPlaneClient] Traffic quota: used=${auth.usedBytes} limit=${auth.trafficLimit} " +
                "parsedUsed=$used parsedLimit=$limit " +
                "unlimited=${limit != null && limit <= 0L} " +
                "historyDays=${history.size}"
        )
        // The stored quota is left unchanged only when neither value parses. One parsed value is
        // enough to update it.
        if (used == null && limit == null) return
        VpnStateHolder.setTrafficQuota(used, limit, history, token)
    }

    /**
     * Input must have even length, or reading this[i + 1] throws; a non-hex character throws too.
     * "0aff" gives bytes 10 and -1.
     */
    private fun String.hexToByteArray(): ByteArray {
        val result = ByteArray(length / 2)
        for (i in indices step 2) {
            val high = this[i].digitToInt(16)
            val low = this[i + 1].digitToInt(16)
            result[i / 2] = ((high shl 4) or low).toByte()
        }
        return result
    }

    companion object {
        private val CP_JSON = Json {
            // Unknown server fields are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            explicitNulls = false
        }

        private val sharedClient = createPlatformHttpClient { sharedClientConfig() }

        /**
         * Short timeouts for small reachability probes.
         */
        private fun HttpTimeoutConfig.pingTimeoutConfig() {
            requestTimeoutMillis = 3_000
            connectTimeoutMillis = 3_000
            socketTimeoutMillis = 3_000
        }

        /**
         * Longer timeouts for feedback uploads.
         */
        private fun HttpTimeoutConfig.postFeedbackTimeoutConfig() {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 20_000
        }

        private fun HttpClientConfig<*>.sharedClientConfig() {
            install(ContentNegotiation) {
                json(CP_JSON)
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 8_000
                connectTimeoutMillis = 5_000
                socketTimeoutMillis = 8_000
            }
        }
    }
}

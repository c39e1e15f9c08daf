package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    baseUrls: List<String>,
) {
    private val baseUrls: List<String>

    init {
        // Trailing slashes are stripped so "$url/routing-rules" has a single slash and the cached
        // URL compares equal to a list entry.
        this.baseUrls = baseUrls.map { it.trimEnd('/') }
        require(this.baseUrls.isNotEmpty()) { "At least one control plane URL is required" }
    }

    private val client = HttpClient {
        install(ContentNegotiation) {
            json(networkingJson)
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    // Lines beginning with { or [ (JSON bodies) are kept out of both logs.
                    if (!message.trim().startsWith("{") && !message.trim().startsWith("[")) {
                        networkingLog("[Ktor] $message")
                        ConnectionLog.i("Ktor: $message")
                    }
                }
            }
            level = LogLevel.INFO
        }
        // Needed for the per-request timeout blocks; without this plugin those blocks are
        // rejected.
        install(HttpTimeout)
    }

    /**
     * Fetch routing rules from control plane.
     * Tries workingUrl first, then all baseUrls.
     */
    suspend fun getRoutingRules(token: String): List<RoutingRule> {
        // ConnectionLog entries are switched off for this request
        val logToConnectionLog = false

        workingUrl?.let { cachedUrl ->
            if (baseUrls.contains(cachedUrl)) {
                try {
                    val response = client.get("$cachedUrl/routing-rules") {
                        header(HttpHeaders.Authorization, "Bearer $token")
                        // 30000 ms bounds the wait for a response, that is 30 s per URL.
                        timeout { responseTimeoutMillis = 30000 }
                    }
                    if (response.status.isSuccess()) {
                        return response.body<List<RoutingRule>>()
                    } else {
                        throw Exception("Failed to fetch routing rules: ${response.bodyAsText()}")
                    }
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                    if (logToConnectionLog) {
                        ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                    }
                    // After clearing, the loop below runs over every URL, including this one
                    // again.
                    workingUrl = null
                }
            }
        }

        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                if (logToConnectionLog) {
                    ConnectionLog.i("CP try $baseUrl")
                }
                val response = client.get("$baseUrl/routing-rules") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    timeout { responseTimeoutMillis = 30000 }
                }

                if (response.status.isSuccess()) {
                    val rules = response.body<List<RoutingRule>>()
                    // The URL is cached only after the body decoded as a rule list.
                    workingUrl = baseUrl
                    if (logToConnectionLog) {
                        ConnectionLog.i("CP OK $baseUrl")
                    }
                    return rules
                } else {
                    throw Exception("Failed to fetch routing rules: ${response.bodyAsText()}")
                }
            } catch (e: Exception) {
                // A 401 or 403 raised as ResponseException ends the search and caches that URL,
                // since other URLs are not tried with the same token.
                if (e is ResponseException) {
                    val status = e.response.status
                    if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
                        workingUrl = baseUrl
                        throw e
                    }
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                if (logToConnectionLog) {
                    ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                }
                lastException = e
            }
        }

        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }
}

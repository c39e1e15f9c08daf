package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.DeployServersGenerated
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>
) {
    private val client = sharedClient
    
    // Cache the last working URL to avoid repeated failures
    companion object {
        /**
         * Shared by every instance in the process, so a success through one client steers the
         * first attempt of all others whose list holds the same URL.
         */
        var workingUrl: String? = null
        
        /**
         * Clear the working URL cache to force re-discovery of working endpoints.
         */
        fun resetWorkingUrl() {
            workingUrl = null
        }

        /** Strip scheme, path and port; returns the host only. */
        fun hostFromBaseUrl(url: String): String =
            url.removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":")

        /** Hosts to omit from feedback POST targets. */
        val FEEDBACK_SKIP_HOSTS = setOf(
            "203.0.113.10",
            "proxy.example",
        )

        /** Lowercased host of [url], without scheme, path or port. */
        private fun feedbackTargetUrlsHostOf(url: String): String =
            url.removePrefix("https://").removePrefix("http://").substringBefore("/").substringBefore(":").lowercase()

        private fun nodeKey(
            skip: Set<String>,
            ipToHttps: Map<String, String>,
            httpsToIp: Map<String, String>,
            url: String
        ): String {
            val host = feedbackTargetUrlsHostOf(url)
            if (host in skip) return host
            return ipToHttps.keys.firstOrNull { it.equals(host, ignoreCase = true) }?.lowercase()
                ?: httpsToIp[host]
                ?: host
        }

        /**
         * One attempt per logical control-plane node (IP), preferring the **first** URL in [urls] when
         * several entries resolve to the same node. `http://` and `https://` to the same IP are the
         * same node. Skips [skipHosts], then maps IP-host → [ipToHttps] `https://` when
         * that row is listed.
         */
        fun feedbackTargetUrls(
            urls: List<String>,
            ipToHttps: Map<String, String> = DeployServersGenerated.serverControlPlaneUrls,
            skipHosts: Set<String> = FEEDBACK_SKIP_HOSTS
        ): List<String> {
            // If two IPs map to the same https host, associate keeps the later IP.
            val httpsToIp = ipToHttps.entries.associate { e ->
                feedbackTargetUrlsHostOf(e.value) to e.key.lowercase()
            }
            val skip = skipHosts.map { it.lowercase() }.toSet()
            val seen = LinkedHashSet<String>()
            return buildList {
                for (u in urls) {
                    // Trailing slashes are dropped so "a/" and "a" share a key; blank entries are
                    // skipped.
                    val trimmed = u.trim().trimEnd('/')
                    if (trimmed.isEmpty()) continue
                    val key = nodeKey(skip, ipToHttps, httpsToIp, trimmed)
                    if (key in skip) continue
                    // Only the first URL per node is kept; later duplicates are dropped even when
                    // they differ in scheme.
                    if (!seen.add(key)) continue
                    val fromMap = ipToHttps.entries.firstOrNull { (ip, _) ->
                        ip.equals(key, ignoreCase = true)
                    }?.value
                    // A listed IP is replaced by its https URL, so the output may differ from the
                    // input entry.
                    add(fromMap ?: trimmed)
                }
            }
        }

        fun feedbackHttpFallback(
            url: String,
            ipToHttps: Map<String, String> = DeployServersGenerated.serverControlPlaneUrls,
            httpUrls: List<String> = DeployServersGenerated.controlPlaneUrls
        ): String? {
            // Only https URLs get a fallback; the result is the http URL whose host is the
            // matching IP, or null.
            if (!url.startsWith("https://")) return null
            val host = hostFromBaseUrl(url).lowercase()
            val ip = ipToHttps.entries.firstOrNull { (_, httpsUrl) ->
                hostFromBaseUrl(httpsUrl).equals(host, ignoreCase = true)
            }?.key ?: return null
            return httpUrls.firstOrNull { httpUrl ->
                httpUrl.startsWith("http://") &&
                    hostFromBaseUrl(httpUrl).equals(ip, ignoreCase = true)
            }
        }

        /**
         * False when [error] reports a request timeout; any other failure may be retried once on the
         * same control-plane node.
         */
        fun shouldRetryFeedbackSameNode(error: Throwable): Boolean {
            val msg = (error.message ?: "").lowercase()
            // A null message counts as retryable.
            if ("request timeout" in msg) return false
            return true
        }

        /**
         * Preferred [preferredServerAddress] first, else control-plane [cpHost], else first
         * non-loopback address in [catalog], else first, else an empty placeholder.
         */
        fun pickAuthServer(
            catalog: List<ServerInfo>,
            preferredServerAddress: String?,
            cpHost: String?
        ): ServerInfo {
            // A blank preference is treated like null.
            val pref = preferredServerAddress?.takeIf { it.isNotBlank() }
            return catalog.firstOrNull { pref != null && it.address == pref }
                ?: catalog.firstOrNull { cpHost != null && it.address == cpHost }
                ?: catalog.firstOrNull { it.address != "127.0.0.1" }
                ?: catalog.firstOrNull()
                ?: ServerInfo("", 0, "")
        }

        @Volatile
        private var lastTelegramLogLinked: Boolean? = null

        @Volatile
        private var lastTelegramLogGuest: Boolean? = null

        val CP_JSON: Json = Json { ignoreUnknownKeys = true }

        /** Per-process reuse of one [HttpClient]; see [createPlatformHttpClient]. */
        val sharedClient: HttpClient = createPlatformHttpClient { }
    }

    /** Single base URL; [executeWithFallback] still tries only this endpoint. */
    constructor(baseUrl: String) : this(listOf(baseUrl))

    /**
     * Execute a request with automatic fallback to other URLs if the first one fails.
     * Caches the last working URL to avoid repeated failures.
     */
    private suspend fun <T> executeWithFallback(
        logAttempts: Boolean = true,
        block: suspend (String) -> T
    ): T {
        // First, try the cached working URL
        val cachedUrl = workingUrl
        // A cached URL from another client's list is ignored here, so each instance only ever
        // calls its own endpoints.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                return block(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (logAttempts) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null // Clear bad cache
            }
        }

        // If cache failed or was empty, try all URLs in order
        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                if (logAttempts) ConnectionLog.i("CP try $url")
                // A cached URL that just failed is tried again here in list order, so one bad
                // endpoint can cost two attempts per call.
                val result = block(url)
                // Success! Cache this URL for future requests
                workingUrl = url
                if (logAttempts) ConnectionLog.i("CP OK $url")
                return result
            } catch (e: Exception) {
                // An auth failure (401/403) would be the same on every control-plane node,
                // so it is rethrown at once instead of trying the remaining URLs.
                if (e is ResponseException &&
                    (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)
                ) {
                    // A 401 or 403 still proves the node answered, so it is cached as working
                    // before rethrowing.
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (logAttempts) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
                continue
            }
        }

        // All URLs failed
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    private fun isAuthFailure(response: HttpResponse): Boolean =
        response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden
}

/*
 * Talks to the control-plane HTTP API for login, session authentication, the server catalog,
 * routing rules, SNI domains, the inbox, presence, devices and failure feedback. Most public calls
 * follow one pattern: they first try the process-wide cached workingUrl if it is among this
 * instance's trimmed base URLs, and clear it on any failure. They then walk the base URLs in
 * order, cache the first URL that succeeds, and rethrow a 401/403 at once while remembering the
 * URL that gave it. Parsing the catalog and auth responses also pushes endpoints into
 * EndpointDirectory and account state into VpnStateHolder. Feedback takes its own route: targets
 * are deduplicated per node through the deploy maps, and a failing https target gets one retry on
 * its plain-http twin. By default every instance shares one Ktor client, and all of them share the
 * companion's workingUrl.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.DeployServersGenerated
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.DeviceNoteRequest
import world.invibe.ximera.shared.protocol.DeviceNoteResponse
import world.invibe.ximera.shared.protocol.DevicesListRequest
import world.invibe.ximera.shared.protocol.DevicesResponse
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.FeedbackResponse
import world.invibe.ximera.shared.protocol.InboxAckRequest
import world.invibe.ximera.shared.protocol.InboxPollRequest
import world.invibe.ximera.shared.protocol.InboxResponse
import world.invibe.ximera.shared.protocol.LoginRequest
import world.invibe.ximera.shared.protocol.LoginResponse
import world.invibe.ximera.shared.protocol.PresenceRequest
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.protocol.SniDomainsResponse
import world.invibe.ximera.shared.protocol.TelegramBindTicketResponse
import world.invibe.ximera.shared.protocol.TokenDevice
import world.invibe.ximera.shared.viewmodel.ConnectionFailureReportPolicy
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.vpn.CatalogRefreshPolicy

/**
 * HTTP client for the control plane. Pass one or more [baseUrls] for
 * fallback (tried in order until one works).
 *
 * Lightweight HTTP client for control plane communication.
 *
 * baseUrls order sets fallback priority.
 */
class ControlPlaneClient(
    baseUrls: List<String>,
    private val client: HttpClient = sharedClient,
) {
    /**
     * Trimmed copy of the constructor list. Every request builds its address as "$url/<endpoint>",
     * and all membership checks against workingUrl compare against these trimmed strings.
     */
    private val baseUrls: List<String>

    init {
        this.baseUrls = baseUrls.map { it.trimEnd('/') }
        // An empty list fails construction with IllegalArgumentException, so every fallback loop
        // below makes at least one attempt.
        require(this.baseUrls.isNotEmpty()) { "At least one control plane URL is required" }
    }

    // Cache the last working URL to avoid repeated failures
    companion object {
        /**
         * Decoder used by ContentNegotiation for body<T>() calls. Unknown response fields are
         * ignored, and with explicitNulls off, absent nullable fields decode as null and null
         * fields are left out of encoded request bodies.
         */
        private val CP_JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

        /**
         * Belongs to the companion, not to an instance, so every ControlPlaneClient reads and
         * writes this one value. A success or failure in one client changes where the next call of
         * any other client starts. The methods use it only when it is among their own baseUrls,
         * except sendFeedback, which puts it first without that check.
         */
        var workingUrl: String? = null
        
        /**
         * Clear the working URL cache to force re-discovery of working endpoints.
         */
        fun resetWorkingUrl() {
            // After this, each method's next call skips the cached attempt and starts its full
            // pass at the first base URL.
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
        private fun lowercaseHost(url: String): String =
            url.removePrefix("https://").removePrefix("http://").substringBefore("/").substringBefore(":").lowercase()

        private fun nodeKey(
            skip: Set<String>,
            ipToHttps: Map<String, String>,
            httpsToIp: Map<String, String>,
            url: String
        ): String {
            val host = lowercaseHost(url)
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
            // Reverse map from lowercased https host to lowercased IP, rebuilt on each call so
            // that nodeKey can recognise the https spelling of a node.
            val httpsToIp = ipToHttps.entries.associate { e ->
                lowercaseHost(e.value) to e.key.lowercase()
            }
            // Skip hosts are lowercased to match the lowercased keys that nodeKey returns.
            val skip = skipHosts.map { it.lowercase() }.toSet()
            val seen = LinkedHashSet<String>()
            return buildList {
                for (u in urls) {
                    // Whitespace and trailing slashes are trimmed first, and entries left empty
                    // are dropped.
                    val trimmed = u.trim().trimEnd('/')
                    if (trimmed.isEmpty()) continue
                    val key = nodeKey(skip, ipToHttps, httpsToIp, trimmed)
                    // Drops a host listed in the skip set, and also any https host whose mapped IP
                    // is in that set.
                    if (key in skip) continue
                    // A later URL that resolves to a node already emitted is dropped, which is how
                    // the first listed URL for a node wins.
                    if (!seen.add(key)) continue
                    val fromMap = ipToHttps.entries.firstOrNull { (ip, _) ->
                        ip.equals(key, ignoreCase = true)
                    }?.value
                    add(fromMap ?: trimmed)
                }
            }
        }

        fun feedbackHttpFallback(
            url: String,
            ipToHttps: Map<String, String> = DeployServersGenerated.serverControlPlaneUrls,
            httpUrls: List<String> = DeployServersGenerated.controlPlaneUrls
        ): String? {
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
            // A missing message is treated as empty and so counts as retryable. The test is a
            // plain substring match on the lowercased message.
            val msg = (error.message ?: "").lowercase()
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
            val pref = preferredServerAddress?.takeIf { it.isNotBlank() }
            return catalog.firstOrNull { pref != null && it.address == pref }
                ?: catalog.firstOrNull { cpHost != null && it.address == cpHost }
                ?: catalog.firstOrNull { it.address != "127.0.0.1" }
                ?: catalog.firstOrNull()
                ?: ServerInfo("", 0, "")
        }

        /**
         * Together with lastTelegramLogGuest, holds the Telegram status last written to the
         * connection log. The pair is shared by all instances so repeated catalog fetches can skip
         * identical log lines, and null means nothing has been logged yet. Volatile makes a write
         * from one thread visible to readers on others.
         */
        @Volatile
        private var lastTelegramLogLinked: Boolean? = null

        @Volatile
        private var lastTelegramLogGuest: Boolean? = null

        /** Per-process reuse of one [HttpClient]; see [createPlatformHttpClient]. */
        private val sharedClient = createPlatformHttpClient { sharedClientConfig() }

        /**
         * Short timeouts for small reachability probes.
         */
        private fun HttpTimeoutConfig.pingTimeoutConfig() {
            // Three seconds each for the whole request, for connecting and for the gap between
            // socket packets.
            requestTimeoutMillis = 3_000
            connectTimeoutMillis = 3_000
            socketTimeoutMillis = 3_000
        }

        /**
         * Longer timeouts for feedback uploads.
         */
        private fun HttpTimeoutConfig.postFeedbackTimeoutConfig() {
            // The overall cap comes from AppConstants, while connecting may take up to 8 s and a
            // silent socket up to 20 s.
            requestTimeoutMillis = AppConstants.FEEDBACK_POST_TIMEOUT_MS
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 20_000
        }

        /**
         * Applied to the shared client. The timeouts installed here are the defaults that
         * per-request timeout blocks later override.
         */
        private fun HttpClientConfig<*>.sharedClientConfig() {
            install(ContentNegotiation) {
                // Only body<T>() calls decode through CP_JSON. Several methods instead read
                // bodyAsText and decode with their own lenient Json.
                json(CP_JSON)
            }
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        // Lines whose trimmed text begins with { or [ are treated as JSON payloads
                        // and dropped, so bodies reach neither stdout nor ConnectionLog. Every
                        // other line goes to both.
                        if (!message.trim().startsWith("{") && !message.trim().startsWith("[")) {
                            println("[Ktor] $message")
                            ConnectionLog.i("Ktor: $message")
                        }
                    }
                }
                level = LogLevel.INFO
            }
            install(HttpTimeout) {
                // Client-wide defaults: 8 s per request, 5 s to connect, and 8 s between socket
                // packets. ping, the routing-rule calls and feedback posts replace the request
                // timeout per call.
                requestTimeoutMillis = 8_000
                connectTimeoutMillis = 5_000
                socketTimeoutMillis = 8_000
            }
        }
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
        // The cached URL is tried only if it belongs to this instance's list, because workingUrl
        // may have been set by a client configured with other endpoints.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                // logAttempts controls only the ConnectionLog lines; the println output happens
                // either way.
                return block(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (logAttempts) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                // Any failure of the cached URL, auth rejections included, clears it and falls
                // through to the full pass, which may try that same URL again.
                workingUrl = null // Clear bad cache
            }
        }

        // If cache failed or was empty, try all URLs in order
        var lastException: Exception? = null
        // Walks the base URLs in configured order and calls block at most once per URL in this
        // pass.
        for (url in baseUrls) {
            try {
                if (logAttempts) ConnectionLog.i("CP try $url")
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
                    // The rejecting server was reachable, so it becomes the cached URL before the
                    // error propagates to the caller.
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (logAttempts) ConnectionLog.w("CP fail $url: ${e.message}")
                // Each new failure overwrites the previous one, so only the error from the last
                // URL tried is thrown.
                lastException = e
                continue
            }
        }

        // All URLs failed
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * Treats 401 and 403 as a rejected token or credentials. The methods that read the body as
     * text use this check to raise ResponseException, which their fallback loops treat as final.
     */
    private fun isAuthFailure(response: HttpResponse): Boolean =
        response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden

    // Logs in against the control plane: tries the cached working URL first,
    // then every base URL in turn, and returns the session token.
    suspend fun login(email: String, pass: String): String {
        // Try cached working URL first
        workingUrl?.let { cachedUrl ->
            if (cachedUrl in baseUrls) {
                // The cached attempt sends the same LoginRequest as the loop, but it catches every
                // error, so a rejection on the cached URL triggers a full pass.
                try {
                    return client.post("$cachedUrl/login") {
                        contentType(ContentType.Application.Json)
                        setBody(LoginRequest(email, pass))
                    }.body<LoginResponse>().token
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                    ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                    workingUrl = null
                    // Continue to try other URLs
                }
            }
        }

        // Try each URL until one succeeds
        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                ConnectionLog.i("CP try $baseUrl")
                val response: LoginResponse = client.post("$baseUrl/login") {
                    contentType(ContentType.Application.Json)
                    setBody(LoginRequest(email, pass))
                }.body()
                // Cache this working URL
                workingUrl = baseUrl
                ConnectionLog.i("CP OK $baseUrl")
                return response.token
            } catch (e: Exception) {
                // If the server explicitly rejected the credentials (401/403), propagate
                // immediately — trying other URLs won't help.
                if (e is ResponseException) {
                    // Any other ResponseException status, such as 500, is treated like a network
                    // failure, and the next URL is tried.
                    val status = e.response.status
                    if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
                        workingUrl = baseUrl
                        throw e
                    }
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }

        // All URLs failed
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * OAuth login. Posts the [provider] and authorization [code] to `/oauth`
     * and returns the session token from the response. The cached working URL
     * is tried first, then each base URL in turn.
     */
    suspend fun loginOAuth(provider: String, code: String): String {
        // Local helper so that the cached try and the loop post the same OAuth body. LoginRequest
        // is filled through named arguments with only the provider and the code.
        suspend fun attempt(url: String): String {
            val response = client.post("$url/oauth") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(provider = provider, oauthCode = code))
            }
            return response.body<LoginResponse>().token
        }

        val cached = workingUrl
        if (cached != null && cached in baseUrls) {
            try { return attempt(cached) } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cached failed: ${e.message}")
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        // Same ordered pass as login. A token is returned from the first URL whose /oauth response
        // decodes.
        for (url in baseUrls) {
            try {
                ConnectionLog.i("CP try $url")
                val token = attempt(url)
                workingUrl = url // Cache only after a successful login
                ConnectionLog.i("CP OK $url")
                return token
            } catch (e: Exception) {
                if (e is ResponseException &&
                    (e.response.status == HttpStatusCode.Unauthorized ||
                     e.response.status == HttpStatusCode.Forbidden)
                ) {
                    workingUrl = url // Auth rejections are not retried on other servers; the URL is still cached
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * Recognises the server's guest-token rejection by a case-insensitive phrase in the response
     * body, so callers can throw GuestTokenException instead of a generic auth error.
     */
    private fun guestAuthRejected(body: String) =
        body.contains("Guest tokens cannot authenticate", ignoreCase = true)

    suspend fun fetchCatalog(token: String): CatalogResponse {
        // Posts the token together with currentDeviceInfo(), so each catalog request also carries
        // the device description.
        suspend fun request(url: String): HttpResponse = client.post("$url/catalog") {
            contentType(ContentType.Application.Json)
            setBody(AuthRequest(token, currentDeviceInfo()))
        }
        suspend fun parse(response: HttpResponse): CatalogResponse {
            // The body is read as text once, so the same string serves the error message, the
            // guest check, decoding and the raw telegramLinked scan.
            val raw = response.bodyAsText()
            if (isAuthFailure(response)) {
                // A guest rejection takes priority over the generic invalid-token error for the
                // same 401/403.
                if (guestAuthRejected(raw)) throw GuestTokenException()
                throw ResponseException(response, "Invalid token")
            }
            if (!response.status.isSuccess()) {
                throw Exception("Catalog failed: $raw")
            }
            // Decoded with a fresh lenient Json rather than CP_JSON, so explicitNulls keeps its
            // default here.
            val parsed = Json { ignoreUnknownKeys = true }.decodeFromString<CatalogResponse>(raw)
            // The catalog's control-plane URLs and servers go to the shared EndpointDirectory
            // before any Telegram or quota state is touched. This happens on every successful
            // parse, including the one on the cached URL.
            EndpointDirectory.shared.absorbFromControlPlane(
                parsed.controlPlaneUrls,
                parsed.servers,
            )

            // Also accept the linked flag as it appears in the raw body
            val compactResponse = raw.replace(" ", "")
            // Linked requires a non-guest account, plus either the decoded flag or the raw text
            // with spaces removed showing "telegramLinked":true or :1. Example: a guest body
            // carrying "telegramLinked": true still yields linked=false.
            val linked = !parsed.guest && (
                parsed.telegramLinked ||
            compactResponse.contains("\"telegramLinked\":true") ||
            compactResponse.contains("\"telegramLinked\":1")
            )
            // The log line is written only when the policy accepts the change from the last logged
            // pair, and the stored pair is updated only in that case.
            if (CatalogRefreshPolicy.shouldLogTelegramStatus(
                    lastTelegramLogLinked,
                    lastTelegramLogGuest,
                    linked,
                    parsed.guest,
                )
            ) {
                lastTelegramLogLinked = linked
                lastTelegramLogGuest = parsed.guest
                ConnectionLog.i("Telegram linked=$linked guest=${parsed.guest}")
            }
            // Only a linked result is pushed; a false result leaves VpnStateHolder's Telegram
            // state as it was.
            if (linked) {
                VpnStateHolder.setTelegramLinked(true, token)
            }
            // Quota is applied only for non-guest catalogs. The catalog's traffic fields are
            // wrapped in an AuthResponse so that authenticate and this path share
            // applyTrafficQuota.
            if (!parsed.guest) {
                applyTrafficQuota(
                    AuthResponse(
                        servers = parsed.servers,
                        usedBytes = parsed.usedBytes,
                        trafficLimit = parsed.trafficLimit,
                        trafficHistory = parsed.trafficHistory
                    ),
                    token
                )
            }
            return parsed
        }

        // Try the last working URL first
        val cachedUrl = workingUrl
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                // parse runs inside the try, so a decode error or an auth rejection on the cached
                // URL also clears the cache and starts the full pass.
                return parse(request(cachedUrl))
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        // Each URL gets request and parse in one attempt. Any side effects of parse happen before
        // workingUrl is updated.
        for (url in baseUrls) {
            ConnectionLog.i("CP try $url")
            try {
                val parsed = parse(request(url))
                workingUrl = url
                ConnectionLog.i("CP OK $url")
                return parsed
            } catch (e: Exception) {
                if (e is ResponseException && 
                   (e.response.status == HttpStatusCode.Unauthorized || 
                    e.response.status == HttpStatusCode.Forbidden)) {
                   workingUrl = url
                   throw e
                }

                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }

        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * Same fallback shape as fetchCatalog, posting the token and device info to
     * /telegram/bind-ticket. A guest rejection becomes GuestTokenException, and any other 401/403
     * stops the loop through ResponseException.
     */
    suspend fun createTelegramBindTicket(token: String): TelegramBindTicketResponse {
        suspend fun attempt(url: String): TelegramBindTicketResponse {
            val response = client.post("$url/telegram/bind-ticket") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequest(token, currentDeviceInfo()))
            }
            val body = response.bodyAsText()
            if (isAuthFailure(response)) {
                if (guestAuthRejected(body)) throw GuestTokenException()
                throw ResponseException(response, "Invalid token")
            }
            if (!response.status.isSuccess()) throw Exception("Telegram bind ticket failed: $body")
            return Json { ignoreUnknownKeys = true }.decodeFromString<TelegramBindTicketResponse>(body)
        }

        // Fast path: try the known-good URL first.
        workingUrl?.takeIf { it in baseUrls }?.let { cachedUrl ->
            try {
                return attempt(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }

        // Full retry pass.
        var lastException: Exception? = null

        for (url in baseUrls) {
            try {
                // Logged before each attempt, so the connection log shows every URL tried in
                // order.
                ConnectionLog.i("CP try $url")
                val result = attempt(url)
                workingUrl = url
                ConnectionLog.i("CP OK $url")
                return result
            } catch (e: Exception) {
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }

        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    suspend fun getServers(token: String): List<ServerInfo> {
        // Runs the full fetchCatalog path, so its EndpointDirectory, Telegram and quota side
        // effects also happen here.
        val response = fetchCatalog(token)
        // Loopback entries are removed before the list is merged with the embedded catalog.
        return ServerCatalog.mergeWithEmbedded(response.servers.filter { it.address != "127.0.0.1" })
    }


    suspend fun authenticate(token: String, preferredServerAddress: String?): SessionParameters {
        suspend fun attempt(baseUrl: String): SessionParameters {
            ConnectionLog.i("CP auth POST $baseUrl/auth")
            val response: HttpResponse = client.post("$baseUrl/auth") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequest(token, currentDeviceInfo()))
            }
            val rawJson = response.bodyAsText()
            // Only the body length is printed, never its content.
            println("RAW AUTH RESPONSE: <${rawJson.length} chars>")
            // For a non-2xx status, the guest phrase is checked first, and then 401/403 become
            // ResponseException to stop the fallback loop. Any other status, such as 500, throws a
            // plain Exception, so the next URL is tried.
            if (!response.status.isSuccess()) {
                ConnectionLog.e("CP auth HTTP ${response.status.value}: ${rawJson.take(160)}")
                // A rejected guest token gets its own exception type.
                if (guestAuthRejected(rawJson)) {
                    throw GuestTokenException()
                }
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                throw Exception("Auth failed: $rawJson")
            }
            val auth = Json { ignoreUnknownKeys = true }.decodeFromString<AuthResponse>(rawJson)
            // Endpoint absorption and the quota update run before the master-secret check, so a
            // response rejected for an empty secret still updates both.
            EndpointDirectory.shared.absorbFromControlPlane(auth.controlPlaneUrls, auth.servers)
            applyTrafficQuota(auth, token)

            if (auth.masterSecret.isNullOrBlank()) {
                throw Exception("Server returned empty master secret. Check your account status.")
            }

            // The host of the URL that answered is the cpHost hint for pickAuthServer. ifBlank
            // turns an empty host into null so it cannot match an entry.
            val usedCpHost = hostFromBaseUrl(baseUrl).ifBlank { null }
            // Loopback addresses are dropped before merging, and every merged entry gets
            // withRelayFallback, so availableServers and the chosen server carry it alike.
            val rawServers = auth.servers.filter { it.address != "127.0.0.1" }
            val filteredServers = ServerCatalog.mergeWithEmbedded(rawServers)
                .map { it.withRelayFallback() }

            val selectedServer = pickAuthServer(filteredServers, preferredServerAddress, usedCpHost)

            // Logs only the first 8 characters of the session id and the ticket's length.
            ConnectionLog.i(
                "CP auth OK session=${auth.sessionId?.take(8)}… connId=${auth.connId} " +
                    "server=${selectedServer.address} catalog=${filteredServers.size} " +
                    "ticket=${auth.ticket?.length ?: 0}B",
            )
            // Missing sessionId and ticket fields keep their absent or empty forms. masterSecret
            // is non-blank here, so it is decoded from hex pair by pair; for example, "0aff"
            // becomes the bytes 0x0a and 0xff.
            return SessionParameters(
                sessionId = auth.sessionId ?: "",
                connId = auth.connId,
                masterSecret = auth.masterSecret?.hexToByteArray() ?: ByteArray(0),
                ticket = auth.ticket,
                server = selectedServer.withRelayFallback(),
                availableServers = filteredServers,
            )
        }

        // The cached attempt swallows every failure, so a 401/403 from the cached URL leads to a
        // full pass rather than an immediate throw.
        workingUrl?.let { cached ->
            if (cached in baseUrls) {
                try {
                    return attempt(cached)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                    ConnectionLog.w("CP cache $cached failed: ${e.message}")
                    workingUrl = null
                }
            }
        }

        // Try every configured URL; a 401/403 stops the search at once.
        var lastException: Exception? = null
        // Tries every configured URL in order, and each attempt repeats the request, the parse and
        // the server choice.
        for (baseUrl in baseUrls) {
            try {
                ConnectionLog.i("CP try $baseUrl")
                val result = attempt(baseUrl)
                workingUrl = baseUrl
                ConnectionLog.i("CP OK $baseUrl")
                return result
            } catch (e: Exception) {
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }

        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * Checks whether the control plane is reachable. Uses the last working base URL if it is
     * still configured, otherwise the first configured one, and remembers it on success.
     */
    suspend fun ping(): Boolean {
        // The request goes to the base URL itself, with no endpoint path, and a 5 s request
        // timeout replaces the client's 8 s.
        val url = workingUrl?.takeIf { it in baseUrls }
            ?: baseUrls.firstOrNull()
            ?: return false
        return try {
            val response = client.get(url) {
                timeout {
                    requestTimeoutMillis = 5_000
                }
            }
            // Any answer below 500 means the server is up, even if it rejects the request.
            if (response.status.value in 200 until 500) {
                workingUrl = url
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // The cache is cleared only if it still names this URL, so a newer value written by
            // another call is kept. A 5xx answer returns false but leaves the cache unchanged.
            if (workingUrl == url) {
                workingUrl = null
            }
            false
        }
    }

    /**
     * Fetches the SNI domain list, trying the cached working base URL first and then each
     * configured base URL in turn.
     */
    suspend fun getSniDomains(token: String): List<SniDomain> {
        // Connection-log output is switched off for this request.
        val logToConnectionLog = false

        // The token goes in a Bearer header instead of a JSON body.
        suspend fun fetch(url: String): List<SniDomain> {
            val response = client.get("$url/sni-domains") {
                header("Authorization", "Bearer $token")
                timeout { }
            }
            // Every non-2xx status, 401/403 included, becomes a plain Exception, so the early-stop
            // branch below sees only ResponseExceptions raised by the client itself.
            if (!response.status.isSuccess()) {
                throw Exception("Failed to fetch SNI domains: HTTP ${response.status.value}")
            }
            return response.body<SniDomainsResponse>().domains
        }

        val cachedUrl = workingUrl
        if (cachedUrl != null && cachedUrl in baseUrls) {
            try {
                return fetch(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (logToConnectionLog) {
                    ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                }
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        // Same ordered pass as the other methods. The logging flag is fixed to false, so only the
        // println lines are written.
        for (url in baseUrls) {
            try {
                if (logToConnectionLog) {
                    ConnectionLog.i("CP try $url")
                }
                val result = fetch(url)
                workingUrl = url
                if (logToConnectionLog) {
                    ConnectionLog.i("CP OK $url")
                }
                return result
            } catch (e: Exception) {
                if (e is ResponseException &&
                    (e.response.status == HttpStatusCode.Unauthorized ||
                            e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }

                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (logToConnectionLog) {
                    ConnectionLog.w("CP fail $url: ${e.message}")
                }
                lastException = e
            }
        }
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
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
                        // Routing rules get a 30 s request timeout in place of the client's 8 s.
                        timeout { requestTimeoutMillis = 30000 }
                    }
                    if (response.status.isSuccess()) {
                        // Decoded straight into a list of RoutingRule through the
                        // ContentNegotiation decoder.
                        return response.body<List<RoutingRule>>()
                    } else {
                        throw Exception("Failed to fetch routing rules: ${response.bodyAsText()}")
                    }
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                    if (logToConnectionLog) {
                        ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                    }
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
                    timeout { requestTimeoutMillis = 30000 }
                }

                if (response.status.isSuccess()) {
                    val rules = response.body<List<RoutingRule>>()
                    workingUrl = baseUrl
                    if (logToConnectionLog) {
                        ConnectionLog.i("CP OK $baseUrl")
                    }
                    return rules
                } else {
                    // A non-2xx response, including a 401/403 read here, raises a plain Exception
                    // and moves on to the next URL. Only ResponseExceptions from the client stop
                    // the loop.
                    throw Exception("Failed to fetch routing rules: ${response.bodyAsText()}")
                }
            } catch (e: Exception) {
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

    /**
     * Sends connection failure feedback to `POST /api/feedback`.
     *
     * Tries [workingUrl] first, then [baseUrls]; a failing target is skipped and the next one
     * is tried. Logs at `info`/`warn` for debugging.
     */
    suspend fun sendFeedback(request: FeedbackRequest): FeedbackResponse {
        // Logs are clipped once, before any attempt, so every target receives the same report.
        val clipped = request.copy(logs = ConnectionFailureReportPolicy.clipLogs(request.logs))
        // workingUrl is added first without checking membership in baseUrls. Duplicates of the
        // same node are removed later by feedbackTargetUrls.
        val addresses = buildList {
            workingUrl?.let(::add)
            addAll(baseUrls)
        }
        val targets = feedbackTargetUrls(addresses)
        if (targets.isEmpty()) {
            throw Exception("No control plane URL for feedback")
        }
        var lastFailure: Exception? = null
        // Each node is tried once here, and postFeedback may add one http retry per node. Auth
        // failures get no special case, so a 401 from one node still lets the next node be tried.
        for (base in targets) {
            try {
                return postFeedback(base, clipped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("CP feedback fail $base: ${e.message}")
                lastFailure = e
            }
        }
        throw lastFailure ?: Exception("Feedback failed")
    }

    private suspend fun postFeedback(
        base: String,
        request: FeedbackRequest,
    ): FeedbackResponse {
        return try {
            postFeedbackOnce(base, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!shouldRetryFeedbackSameNode(e)) throw e
            val httpFallback = feedbackHttpFallback(base) ?: throw e
            if (httpFallback == base) throw e
            ConnectionLog.w("CP feedback retry $httpFallback after ${e.message}")
            postFeedbackOnce(httpFallback, request)
        }
    }

    private suspend fun postFeedbackOnce(
        base: String,
        request: FeedbackRequest,
    ): FeedbackResponse {
        ConnectionLog.i("CP feedback POST $base/api/feedback")
        val response = client.post("$base/api/feedback") {
            contentType(ContentType.Application.Json)
            setBody(request)
            // Only the request timeout is replaced; connect and socket timeouts keep the client
            // defaults.
            timeout {
                requestTimeoutMillis = AppConstants.FEEDBACK_POST_TIMEOUT_MS
            }
        }
        val body = response.bodyAsText()
        // A non-2xx status logs at most 120 body characters and throws with only the status code.
        if (!response.status.isSuccess()) {
            ConnectionLog.w("CP feedback HTTP ${response.status.value}: ${body.take(120)}")
            throw Exception("Feedback failed: HTTP ${response.status.value}")
        }
        // A successful status whose body is not an accepted report still counts as a failure.
        val parsed = try {
            // parseAccepted decides from the body whether the report was accepted. Its exception
            // is logged and passed on, so the caller moves to the http fallback or the next node.
            FeedbackResponse.parseAccepted(body)
        } catch (e: Exception) {
            ConnectionLog.w("CP feedback rejected: HTTP ${response.status.value} body=${body.take(120)}")
            throw e
        }
        // Only an accepted report updates workingUrl, which may then hold an https feedback target
        // or its http twin. Other methods use that value only if it is among their base URLs.
        workingUrl = base
        ConnectionLog.i("CP feedback OK (reportId=${parsed.reportId})")
        return parsed
    }

    suspend fun fetchInbox(token: String): InboxResponse {
        // Verbose connection logging is switched off
        val showFallbackLogs = false

        // 1. Try cached working URL if available
        workingUrl?.let { url ->
            if (baseUrls.contains(url)) {
                try {
                    return fetchFrom(url, token)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $url failed, clearing cache... Error: ${e.message}")
                    if (showFallbackLogs) {
                        ConnectionLog.w("CP cache $url failed: ${e.message}")
                    }
                    workingUrl = null // Clear failed cache
                }
            }
        }

        // 2. Fallback: Try all URLs in order
        var lastException: Exception? = null
        // On success the URL is cached; a 401/403 stops the pass, and any other error moves on to
        // the next URL.
        for (url in baseUrls) {
            try {
                if (showFallbackLogs) ConnectionLog.i("CP try $url")
                val response = fetchFrom(url, token)
                // Success! Cache it
                workingUrl = url
                if (showFallbackLogs) ConnectionLog.i("CP OK $url")
                return response
            } catch (e: Exception) {
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                // Failed, try next
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (showFallbackLogs) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    private suspend fun fetchFrom(baseUrl: String, token: String): InboxResponse {
        // The body is read before the status checks so the failure message can include it. 401/403
        // become ResponseException so that fetchInbox ends its loop.
        val inboxResponse = postInbox(baseUrl, token)
        val responseText = inboxResponse.bodyAsText()
        if (isAuthFailure(inboxResponse)) {
            throw ResponseException(inboxResponse, "Invalid token")
        }
        if (!inboxResponse.status.isSuccess()) {
            throw Exception("Inbox failed: $responseText")
        }
        // A new lenient Json is built on every call instead of using CP_JSON.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        return json.decodeFromString<InboxResponse>(InboxResponse.serializer(), responseText)
    }

    private suspend fun postInbox(baseUrl: String, token: String): HttpResponse {
        // Each poll carries the device id, push token and push platform in the field names that
        // InboxPollRequest defines.
        val deviceInfo = currentDeviceInfo()
        val request = InboxPollRequest(
            token = token,
            device_id = deviceInfo.deviceId,
            device_push_token = deviceInfo.pushToken,
            device_platform = deviceInfo.pushPlatform
        )
        return client.post {
            url("$baseUrl/inbox")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }

    // Process inbox acknowledgement: tries the cached working URL first, then each base URL in turn
    suspend fun ackInbox(token: String, ids: List<Long>) {
        // Connection log entries are not written for this call
        val debugLogging = false
        fun endpoint(base: String) = "$base/inbox/ack"
        suspend fun post(url: String) {
            val device = currentDeviceInfo()
            // The response is never inspected here; a non-2xx status reaches the catch only if the
            // client itself throws for it.
            client.post(endpoint(url)) {
                contentType(ContentType.Application.Json)
                setBody(
                    InboxAckRequest(
                        token = token,
                        deviceId = device.deviceId,
                        ids = ids
                    )
                )
            }
        }

        val cachedUrl = workingUrl
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                // With an empty ids list no request is sent, yet the call still counts as a
                // success. The cached URL stays cached, or in the loop the first base URL becomes
                // workingUrl.
                if (ids.isNotEmpty()) post(cachedUrl)
                return
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (debugLogging) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                if (debugLogging) ConnectionLog.i("CP try $url")
                if (ids.isNotEmpty()) post(url)
                workingUrl = url
                if (debugLogging) ConnectionLog.i("CP OK $url")
                return
            } catch (e: Exception) {
                // Auth failures mean the server was reached: remember it and stop trying fallbacks
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (debugLogging) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    suspend fun reportPresence(
        token: String,
        sessionId: String,
        connId: Int,
        serverAddress: String,
        serverLocation: String,
    ) {
        // Device info is read again on each attempt. The body carries the session, connection id
        // and server fields.
        suspend fun post(baseUrl: String): HttpResponse {
            val device = currentDeviceInfo()
            return client.post("$baseUrl/presence") {
                contentType(ContentType.Application.Json)
                setBody(PresenceRequest(
                    token = token, deviceId = device.deviceId, sessionId = sessionId,
                    connId = connId, serverAddress = serverAddress, serverLocation = serverLocation,
                ))
            }
        }
        var lastException: Exception? = null

        // Extra ConnectionLog output; disabled for presence reports
        val verboseLogging = false

        val cachedUrl = workingUrl
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                val response = post(cachedUrl)
                // A non-2xx answer only logs a warning and still counts as reaching the server, so
                // no other URL is tried, and in the loop the URL is cached.
                if (!response.status.isSuccess()) ConnectionLog.w("CP presence HTTP ${response.status.value}")
                return
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (verboseLogging) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }
        for (url in baseUrls) {
            try {
                if (verboseLogging) ConnectionLog.i("CP try $url")
                val response = post(url)
                if (!response.status.isSuccess()) ConnectionLog.w("CP presence HTTP ${response.status.value}")
                workingUrl = url; if (verboseLogging) ConnectionLog.i("CP OK $url"); return
            } catch (e: Exception) {
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (verboseLogging) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    suspend fun listDevices(token: String): DevicesResponse {
        // When true, every attempt is also traced to ConnectionLog
        val dbg = false
        // Try cached URL first if it exists and is still one of the base URLs
        val cachedUrl = workingUrl
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
             try {
                 // The body is read before it is classified: 401/403 becomes ResponseException, a
                 // 2xx is decoded, and any other status throws with the body text. All of these
                 // are caught here and lead to the full pass.
                 val response = client.post("$cachedUrl/devices") {
                    contentType(ContentType.Application.Json)
                    setBody(DevicesListRequest(token))
                }
                val text = response.bodyAsText()
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                if (response.status.isSuccess()) {
                    return Json { ignoreUnknownKeys = true }.decodeFromString<DevicesResponse>(text)
                }
                throw Exception("Devices failed: $text")
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (dbg) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null 
            }
        }

        var lastException: Exception? = null

        for (baseUrl in baseUrls) {
            try {
                if (dbg) ConnectionLog.i("CP try $baseUrl")
                val response = client.post("$baseUrl/devices") {
                    contentType(ContentType.Application.Json)
                    setBody(DevicesListRequest(token))
                }
                val text = response.bodyAsText()
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                if (!response.status.isSuccess()) throw Exception("Devices failed: $text")
                
                // Decoding happens before workingUrl is set, so a malformed body moves on to the
                // next URL without caching this one.
                val result = Json { ignoreUnknownKeys = true }.decodeFromString<DevicesResponse>(text)
                workingUrl = baseUrl // Cache the successful URL
                if (dbg) ConnectionLog.i("CP OK $baseUrl")
                return result
            } catch (e: Exception) {
                // An auth error is not a connection failure: remember this URL and rethrow without trying fallbacks
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                if (dbg) ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }

        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    suspend fun setDeviceNote(token: String, deviceId: String, note: String): TokenDevice {
        val logEnabled = false
        suspend fun requestNote(baseUrl: String): TokenDevice {
            val response = client.post("${baseUrl}/devices/note") {
                contentType(ContentType.Application.Json)
                setBody(DeviceNoteRequest(token, deviceId, note))
            }
            val raw = response.bodyAsText()
            // Checked in order: 401/403 first, then 404, then any other non-2xx status. A 2xx
            // falls through to decoding.
            when {
                isAuthFailure(response) -> throw ResponseException(response, "Invalid token")
                response.status.value == 404 -> throw Exception("Device is not registered")
                !response.status.isSuccess() -> throw Exception("Device note failed: $raw")
            }
            // A 2xx response whose decoded device is null is still a failure and, like a 404,
            // makes the loop try the next URL.
            return Json { ignoreUnknownKeys = true }.decodeFromString<DeviceNoteResponse>(raw).device ?: throw Exception("Device note failed")
        }

        // Try the last URL that worked before falling back to the full list.
        workingUrl?.let { cached ->
            if (baseUrls.contains(cached)) {
                try {
                    return requestNote(cached)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                    if (logEnabled) ConnectionLog.w("CP cache $cached failed: ${e.message}")
                    workingUrl = null
                }
            }
        }

        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                if (logEnabled) ConnectionLog.i("CP try $baseUrl")
                // also caches the URL only after requestNote has returned a device.
                return requestNote(baseUrl).also {
                    workingUrl = baseUrl
                    if (logEnabled) ConnectionLog.i("CP OK $baseUrl")
                }
            } catch (e: Exception) {
                if (e is ResponseException && e.response.status in listOf(HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                if (logEnabled) ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    private fun applyTrafficQuota(auth: AuthResponse, token: String) {
        // Byte counts arrive as strings; whitespace is trimmed and unparseable values become null.
        // Example: usedBytes " 1024 " gives 1024, and trafficLimit "0" gives 0, which the printout
        // reports as unlimited=true.
        val used = auth.usedBytes?.trim()?.toLongOrNull()
        val limit = auth.trafficLimit?.trim()?.toLongOrNull()
        // History keeps only days with a non-blank label and a parseable, non-negative byte count.
        // Entries with bytes "abc" or "-5" are dropped.
        val history = auth.trafficHistory.mapNotNull { day ->
            val bytes = day.bytes?.trim()?.toLongOrNull() ?: return@mapNotNull null
            if (day.day.isBlank() || bytes < 0L) return@mapNotNull null
            DailyTrafficBucket(day = day.day, bytes = bytes)
        }
        println(
            "[ControlPlaneClient] Traffic quota: used=${auth.usedBytes} limit=${auth.trafficLimit} " +
                "parsedUsed=$used parsedLimit=$limit " +
                "unlimited=${limit != null && limit <= 0L} " +
                "historyDays=${history.size}"
        )
        // When neither used nor limit parses, VpnStateHolder keeps its previous quota even if
        // history has entries.
        if (used == null && limit == null) return
        VpnStateHolder.setTrafficQuota(used, limit, history, token)
    }

    /**
     * Each pair of characters becomes one byte, high digit first: "7f10" gives 0x7f, 0x10.
     * digitToInt(16) accepts either letter case and throws for a non-hex character.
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
}

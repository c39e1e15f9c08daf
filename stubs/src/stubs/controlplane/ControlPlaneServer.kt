// Stand-in for the VPN's own server (replacement, for local runs and tests): its control plane,
// the HTTP/JSON API that ControlPlaneClient and BootstrapChannels call, served with the JDK's
// com.sun.net.httpserver from the client's own request and response classes.
package stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import world.invibe.ximera.shared.TelegramLinks
import world.invibe.ximera.shared.net.BootstrapManifest
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.DeviceInfo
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
import world.invibe.ximera.shared.protocol.SniDomainsResponse
import world.invibe.ximera.shared.protocol.TelegramBindTicketResponse
import world.invibe.ximera.shared.protocol.TokenDevice
import world.invibe.ximera.shared.protocol.TrafficHistoryDay

/** Starts the replacement control plane on [host]:[port] (0 picks a free port). */
fun startControlPlane(
    host: String = "127.0.0.1",
    port: Int = 18080,
    settings: ReplacementSettings = ReplacementSettings.load(),
    signingKey: KeyPair = ControlPlaneServer.newSigningKey(),
): ControlPlaneServer = ControlPlaneServer(host, port, settings, signingKey)

/**
 * The replacement control plane. Tokens it accepts come from [settings]; any other token is refused
 * with 401 "Invalid token", guest tokens with 403 "Guest tokens cannot authenticate" where a session
 * would be made. Devices, notes, read marks and feedback are kept in memory while it runs; each
 * feedback report is also written to [ReplacementSettings.feedbackDir].
 */
class ControlPlaneServer(
    host: String,
    port: Int,
    private val settings: ReplacementSettings,
    private val signingKey: KeyPair,
) : AutoCloseable {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(host, port), 64)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Base URL of this control plane. */
    val baseUrl: String = "http://$host:${http.address.port}"

    /** SPKI hex of the key that signs its bootstrap manifests. */
    val publicKeySpkiHex: String = signingKey.public.encoded.toHex()

    /** Feedback received, oldest first. */
    val feedback: MutableList<FeedbackRequest> = CopyOnWriteArrayList()

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val random = SecureRandom()
    private val devices = ConcurrentHashMap<String, MutableList<TokenDevice>>()
    private val readIds = ConcurrentHashMap<String, MutableSet<Long>>()
    private val nextDeviceRow = AtomicLong(1)
    private val nextConnId = AtomicInteger(1 + random.nextInt(1 shl 20))
    private val nextReport = AtomicLong(1)

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private enum class Access { KNOWN, GUEST, REFUSED }

    private val routes: Map<String, (HttpExchange) -> Reply> = mapOf(
        "GET /" to { _: HttpExchange -> ok(buildJsonObject { put("ok", true) }.toString()) },
        "POST /login" to ::login,
        "POST /oauth" to ::oauth,
        "POST /catalog" to ::catalog,
        "POST /auth" to ::auth,
        "POST /telegram/bind-ticket" to ::bindTicket,
        "GET /sni-domains" to ::sniDomains,
        "GET /routing-rules" to ::routingRules,
        "POST /api/feedback" to ::feedback,
        "POST /inbox" to ::inbox,
        "POST /inbox/ack" to ::inboxAck,
        "POST /presence" to ::presence,
        "POST /devices" to ::devicesList,
        "POST /devices/note" to ::deviceNote,
        "GET /bootstrap" to ::bootstrap,
        "GET /dns-query" to ::bootstrapTxtRecord,
        "POST /__up" to ::speedUpload,
    )

    init {
        for ((token, device) in settings.devices) {
            devicesOf(token).add(device.copy(id = nextDeviceRow.getAndIncrement()))
        }
        http.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        http.executor = executor
        http.start()
    }

    private fun serve(exchange: HttpExchange) {
        val key = "${exchange.requestMethod} ${exchange.requestURI.path.trimEnd('/').ifEmpty { "/" }}"
        if (key == "GET /__down") return speedDownload(exchange)
        val reply = try {
            if (key.startsWith("GET /s/")) channelPage(key.removePrefix("GET /s/"))
            else routes[key]?.invoke(exchange) ?: error(404, "Not found")
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    // --- requests ---

    private fun <T> read(exchange: HttpExchange, serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, exchange.requestBody.readBytes().decodeToString())

    private fun access(token: String?): Access = when (token) {
        null -> Access.REFUSED
        in settings.tokens -> Access.KNOWN
        in settings.guestTokens -> Access.GUEST
        else -> Access.REFUSED
    }

    // The scheme prefix is matched case-sensitively here, so "bearer x" stays whole and is
    // refused, unlike HTTP (RFC 7235), where auth scheme names are case-insensitive; a header with
    // no prefix is taken whole as the token.
    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun ok(body: String) = Reply(200, body.encodeToByteArray())

    private fun <T> ok(serializer: KSerializer<T>, value: T) = ok(json.encodeToString(serializer, value))

    private fun error(status: Int, message: String) =
        Reply(status, buildJsonObject { put("error", message) }.toString().encodeToByteArray())

    private val invalidToken get() = error(401, "Invalid token")

    /** Null when [token] may open a session, else the 401 or 403 reply. */
    private fun sessionRefusal(token: String): Reply? = when (access(token)) {
        Access.REFUSED -> invalidToken
        Access.GUEST -> error(403, "Guest tokens cannot authenticate")
        Access.KNOWN -> null
    }

    // --- sign in ---

    private fun login(exchange: HttpExchange): Reply {
        val req = read(exchange, LoginRequest.serializer())
        val token = settings.logins["${req.email}:${req.password}"] ?: return error(401, "Invalid email or password")
        return ok(LoginResponse.serializer(), LoginResponse(token))
    }

    private fun oauth(exchange: HttpExchange): Reply {
        val req = read(exchange, LoginRequest.serializer())
        val token = settings.oauth["${req.provider}:${req.oauthCode}"] ?: return error(401, "OAuth sign-in refused")
        return ok(LoginResponse.serializer(), LoginResponse(token))
    }

    private fun catalog(exchange: HttpExchange): Reply {
        val req = read(exchange, AuthRequest.serializer())
        val access = access(req.token)
        if (access == Access.REFUSED) return invalidToken
        register(req.token, req.device)
        return ok(
            CatalogResponse.serializer(),
            CatalogResponse(
                servers = settings.servers,
                guest = access == Access.GUEST,
                usedBytes = settings.usedBytes.toString(),
                trafficLimit = settings.trafficLimit.toString(),
                trafficHistory = trafficHistory(),
                controlPlaneUrls = advertisedUrls(),
                telegramLinked = req.token in settings.telegramLinked,
            ),
        )
    }

    /** A fresh session with its ticket, which every exit of the replacement accepts without a registration. */
    private fun auth(exchange: HttpExchange): Reply {
        val req = read(exchange, AuthRequest.serializer())
        sessionRefusal(req.token)?.let { return it }
        register(req.token, req.device)
        val session = SessionTickets.issue(settings.ticketKey, UUID.randomUUID().toString(), nextConnId.getAndIncrement())
        return ok(
            AuthResponse.serializer(),
            AuthResponse(
                sessionId = session.sessionId,
                connId = session.connId,
                masterSecret = session.masterSecret.toHex(),
                ticket = session.ticket,
                servers = settings.servers,
                usedBytes = settings.usedBytes.toString(),
                trafficLimit = settings.trafficLimit.toString(),
                trafficHistory = trafficHistory(),
                controlPlaneUrls = advertisedUrls(),
            ),
        )
    }

    private fun bindTicket(exchange: HttpExchange): Reply {
        val req = read(exchange, AuthRequest.serializer())
        sessionRefusal(req.token)?.let { return it }
        val code = ByteArray(6).also(random::nextBytes).toHex()
        return ok(
            TelegramBindTicketResponse.serializer(),
            TelegramBindTicketResponse(
                url = TelegramLinks.bindUrl(settings.telegramBot, code),
                code = code,
                botUsername = settings.telegramBot,
                expiresAt = Instant.now().epochSecond + 600,
                linked = req.token in settings.telegramLinked,
            ),
        )
    }

    // --- lists ---

    private fun sniDomains(exchange: HttpExchange): Reply {
        if (access(bearer(exchange)) == Access.REFUSED) return invalidToken
        return ok(SniDomainsResponse.serializer(), SniDomainsResponse(settings.sniDomains))
    }

    private fun routingRules(exchange: HttpExchange): Reply {
        if (access(bearer(exchange)) == Access.REFUSED) return invalidToken
        return ok(ListSerializer(RoutingRule.serializer()), settings.routingRules)
    }

    // --- feedback ---

    private fun feedback(exchange: HttpExchange): Reply {
        val req = read(exchange, FeedbackRequest.serializer())
        val reportId = "r${Instant.now().epochSecond}-${nextReport.getAndIncrement()}"
        feedback.add(req)
        settings.feedbackDir?.let { dir ->
            dir.mkdirs()
            File(dir, "$reportId.json").writeText(json.encodeToString(FeedbackRequest.serializer(), req))
        }
        return ok(FeedbackResponse.serializer(), FeedbackResponse(success = true, reportId = reportId, message = "Report received"))
    }

    // --- inbox ---

    private fun inbox(exchange: HttpExchange): Reply {
        val req = read(exchange, InboxPollRequest.serializer())
        if (access(req.token) == Access.REFUSED) return invalidToken
        val read = readIds[req.token].orEmpty()
        val items = settings.inbox.filter { it.first == req.token }
            .map { (_, n) -> n.copy(read = n.id in read) }
            .sortedByDescending { it.id }
        return ok(InboxResponse.serializer(), InboxResponse(items, items.count { !it.read }))
    }

    private fun inboxAck(exchange: HttpExchange): Reply {
        val req = read(exchange, InboxAckRequest.serializer())
        if (access(req.token) == Access.REFUSED) return invalidToken
        readIds.computeIfAbsent(req.token) { ConcurrentHashMap.newKeySet() }.addAll(req.ids)
        return ok(buildJsonObject { put("success", true) }.toString())
    }

    // --- devices ---

    private fun presence(exchange: HttpExchange): Reply {
        val req = read(exchange, PresenceRequest.serializer())
        if (access(req.token) == Access.REFUSED) return invalidToken
        update(req.token, req.deviceId) {
            it.copy(
                lastServerAddress = req.serverAddress ?: it.lastServerAddress,
                lastServerLocation = req.serverLocation ?: it.lastServerLocation,
                lastSeen = Instant.now().toString(),
                online = true,
            )
        }
        return ok(buildJsonObject { put("success", true) }.toString())
    }

    private fun devicesList(exchange: HttpExchange): Reply {
        val req = read(exchange, DevicesListRequest.serializer())
        if (access(req.token) == Access.REFUSED) return invalidToken
        val list = devicesOf(req.token).let { synchronized(it) { it.toList() } }
        return ok(DevicesResponse.serializer(), DevicesResponse(success = true, devices = list))
    }

    private fun deviceNote(exchange: HttpExchange): Reply {
        val req = read(exchange, DeviceNoteRequest.serializer())
        if (access(req.token) == Access.REFUSED) return invalidToken
        val device = update(req.token, req.deviceId, create = false) { it.copy(note = req.note.trim()) }
            ?: return error(404, "Device is not registered")
        return ok(DeviceNoteResponse.serializer(), DeviceNoteResponse(success = true, device = device))
    }

    private fun devicesOf(token: String): MutableList<TokenDevice> =
        devices.computeIfAbsent(token) { mutableListOf() }

    /** Records the device a client signs in from. */
    private fun register(token: String, info: DeviceInfo?) {
        if (info == null || info.deviceId.isBlank()) return
        update(token, info.deviceId) {
            it.copy(
                platform = info.platform ?: it.platform,
                osName = info.osName ?: it.osName,
                appVersion = info.appVersion ?: it.appVersion,
                deviceModel = info.deviceModel ?: it.deviceModel,
                lastSeen = Instant.now().toString(),
            )
        }
    }

    /** Applies [change] to the token's device (added first when [create]); null when it is not there. */
    private fun update(token: String, deviceId: String, create: Boolean = true, change: (TokenDevice) -> TokenDevice): TokenDevice? {
        val list = devicesOf(token)
        synchronized(list) {
            var index = list.indexOfFirst { it.deviceId == deviceId }
            if (index < 0) {
                if (!create) return null
                list.add(TokenDevice(id = nextDeviceRow.getAndIncrement(), deviceId = deviceId))
                index = list.lastIndex
            }
            return change(list[index]).also { list[index] = it }
        }
    }

    // --- bootstrap ---

    /** A manifest of the advertised URLs, signed now with this server's own key. */
    private fun signedManifest(): BootstrapManifest {
        val ts = Instant.now().epochSecond
        val urls = advertisedUrls()
        val signer = Signature.getInstance("Ed25519").apply {
            initSign(signingKey.private)
            update(BootstrapManifest.signedText(ts, urls).encodeToByteArray())
        }
        return BootstrapManifest(ts = ts, controlPlaneUrls = urls, sig = signer.sign().toHex())
    }

    /** The manifest's TXT form, as BootstrapManifest.parseTxt reads it: the signed text, then `;sig=`. */
    private fun BootstrapManifest.toTxt(): String = "${signedText()};sig=$sig"

    private fun bootstrap(exchange: HttpExchange): Reply =
        ok(BootstrapManifest.serializer(), signedManifest())

    /**
     * DNS-over-HTTPS JSON (`?name=…&type=TXT`): the manifest's TXT form for the names in
     * [ReplacementSettings.bootstrapTxtNames], cut into 255-character strings as DNS does;
     * NXDOMAIN for any other name.
     */
    private fun bootstrapTxtRecord(exchange: HttpExchange): Reply {
        // Only the JSON query form (name and type parameters) is read here, so an RFC 8484
        // wire-format request (?dns=…) finds no name and gets Status 3, unlike a standard DoH
        // resolver, which answers it with application/dns-message.
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val name = query["name"].orEmpty().trimEnd('.')
        if (name !in settings.bootstrapTxtNames || !query["type"].equals("TXT", ignoreCase = true)) {
            return Reply(200, buildJsonObject { put("Status", 3) }.toString().encodeToByteArray(), "application/dns-json")
        }
        val data = signedManifest().toTxt().chunked(255).joinToString(" ") { "\"$it\"" }
        val body = buildJsonObject {
            put("Status", 0)
            put("Answer", JsonArray(listOf(buildJsonObject {
                put("name", "$name.")
                put("type", 16)
                put("TTL", 300)
                put("data", data)
            })))
        }
        return Reply(200, body.toString().encodeToByteArray(), "application/dns-json")
    }

    /** A public channel's page (`/s/<channel>`) whose latest post is the manifest's TXT form. */
    private fun channelPage(channel: String): Reply {
        if (channel !in settings.bootstrapChannels) return error(404, "No such channel")
        val html = "<html><body><div class=\"message\">${signedManifest().toTxt()}</div></body></html>"
        return Reply(200, html.encodeToByteArray(), "text/html; charset=utf-8")
    }

    // --- speed test ---

    /** `GET /__down?bytes=N`: N bytes. */
    private fun speedDownload(exchange: HttpExchange) {
        val size = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("bytes=") }?.removePrefix("bytes=")?.toLongOrNull()?.coerceIn(0L, 1L shl 30) ?: 0L
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, if (size == 0L) -1 else size)
        val chunk = ByteArray(64 * 1024).also(random::nextBytes)
        var left = size
        while (left > 0) {
            val n = minOf(left, chunk.size.toLong()).toInt()
            exchange.responseBody.write(chunk, 0, n)
            left -= n
        }
    }

    /** `POST /__up`: counts the bytes received. */
    private fun speedUpload(exchange: HttpExchange): Reply {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        val input = exchange.requestBody
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            total += n
        }
        return ok(buildJsonObject { put("bytes", total) }.toString())
    }

    // --- helpers ---

    private fun advertisedUrls(): List<String> = settings.controlPlaneUrls.ifEmpty { listOf(baseUrl) }

    /** The settings' daily bytes, the last one being today (UTC). */
    private fun trafficHistory(): List<TrafficHistoryDay> {
        val today = LocalDate.now(ZoneOffset.UTC)
        val days = settings.trafficHistory
        return days.mapIndexed { i, bytes ->
            TrafficHistoryDay(day = today.minusDays((days.size - 1 - i).toLong()).toString(), bytes = bytes.toString())
        }
    }

    override fun close() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        fun newSigningKey(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

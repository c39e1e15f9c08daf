/*
 * Replacement exit server, for local runs and tests: it stands in for the VPN's own exit server,
 * which cannot be had here. It does the exit's real work for the client's data plane:
 *  - the session registration API on udpPort+1 (`POST /sessions`, as DataPlaneSessionRegistrar
 *    sends it; answers 201);
 *  - sessions by ticket, without a registration: the control plane's ticket (see SessionTickets)
 *    in front of the first UDP packet, or in the record that follows the stealth ClientHello;
 *  - the data plane over UDP (one packet per datagram, the session found by trying the length tag
 *    under each session's keys) and over stealth TCP (TLS-looking handshake, the session found from
 *    the bind identity in the ClientHello's legacy_session_id; see DataPlaneClient);
 *  - per connId stream, a TCP connection to the address in the stream's first payload
 *    (ATYP ‖ PORT ‖ ADDR ‖ data), relayed both ways; pings answered; UDP inside raw IPv4 packets on
 *    connId 0 sent from a local socket, with replies wrapped back into IPv4/UDP packets.
 * It decrypts and encrypts with the client's own CryptoManager.
 */
package stubs.exit

import com.sun.net.httpserver.HttpServer
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.providers.jdk.JDK
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.SocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.SessionTickets
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.crypto.CryptoRegistrationKeys
import world.invibe.ximera.shared.net.RegisterSessionRequest
import world.invibe.ximera.shared.net.TlsWire
import world.invibe.ximera.shared.net.tun.Ipv4Checksums
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters

/**
 * Starts the exit on [host]: data plane on UDP [udpPort] and TCP [tcpPort], registration API on
 * TCP udpPort+1; it accepts the tickets made with [ticketKey]. Closing the result stops all of it.
 */
fun startExit(
    host: String,
    udpPort: Int,
    tcpPort: Int,
    ticketKey: ByteArray = ReplacementSettings.load().ticketKey,
): AutoCloseable = ExitServer(host, udpPort, tcpPort, ticketKey).also { it.start() }

/** How long the stealth handshake waits for the ticket record that follows a ClientHello of an unknown session. */
private const val TICKET_RECORD_WAIT_MS = 2_000L

/**
 * The exit sends over UDP at most this many bytes per millisecond (10 MB/s), as over a link between
 * two machines: plain UDP has no flow control, and on one machine the exit would outrun the client's
 * receive loop, whose socket then drops what it cannot hold.
 */
private const val UDP_BYTES_PER_MS = 10_000L

/** A UDP flow keeps its local socket this long after its last reply. */
private const val UDP_FLOW_IDLE_MS = 60_000L

private class ExitSession(val sessionId: String, val connId: Int, val crypto: CryptoManager)

private class Target(val host: String, val port: Int, val headerLen: Int)

private class ExitServer(
    private val host: String,
    private val udpPort: Int,
    private val tcpPort: Int,
    private val ticketKey: ByteArray,
) : AutoCloseable {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, t -> log("error: ${t.message}") },
    )
    private val selector = SelectorManager(Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }

    /** Its own provider, so a client in the same JVM never shares a pooled Cipher with the exit. */
    private val cryptoProvider = CryptographyProvider.JDK()

    /** Registered sessions by their session connId. */
    private val sessions = ConcurrentHashMap<Int, ExitSession>()
    private val udpLinks = ConcurrentHashMap<SocketAddress, Link>()

    /** When the UDP link is next free, on System.nanoTime(). */
    private val udpFreeAtNanos = AtomicLong(0)

    private lateinit var http: HttpServer
    private lateinit var udp: BoundDatagramSocket
    private lateinit var tcpServer: ServerSocket

    fun start() {
        http = HttpServer.create(java.net.InetSocketAddress(host, udpPort + 1), 0)
        http.createContext("/sessions") { ex ->
            val status = try {
                if (ex.requestMethod != "POST") {
                    405
                } else {
                    register(json.decodeFromString<RegisterSessionRequest>(ex.requestBody.readBytes().decodeToString()))
                    201
                }
            } catch (e: Exception) {
                log("register refused: ${e.message}")
                400
            }
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        http.start()
        runBlocking {
            udp = aSocket(selector).udp().bind(InetSocketAddress(host, udpPort))
            tcpServer = aSocket(selector).tcp().bind(host, tcpPort)
        }
        scope.launch {
            while (isActive) {
                val datagram = udp.receive()
                onDatagram(datagram.address, datagram.packet.readByteArray())
            }
        }
        scope.launch {
            while (isActive) {
                val socket = tcpServer.accept()
                scope.launch { serveStealth(socket) }
            }
        }
        log("listening on $host udp=$udpPort tcp=$tcpPort api=${udpPort + 1}")
    }

    private fun register(req: RegisterSessionRequest) {
        val crypto = CryptoManager(
            SessionParameters(req.sessionId, req.connId, ByteArray(0), server = ServerInfo(host, udpPort, "exit", tcpPort)),
            cryptoProvider,
        )
        crypto.importRegistrationKeys(CryptoRegistrationKeys(req.keyLen, req.keyData, req.keyPad))
        sessions[req.connId] = ExitSession(req.sessionId, req.connId, crypto)
        log("session ${req.sessionId} connId=${req.connId} registered")
    }

    /** The session that [ticket] stands for, its keys derived as the client derives them; null for a ticket not ours. */
    private suspend fun sessionForTicket(ticket: String): ExitSession? {
        val opened = SessionTickets.open(ticketKey, ticket) ?: return null
        sessions[opened.connId]?.let { return it }
        val server = ServerInfo(host, udpPort, "exit", tcpPort)
        val crypto = CryptoManager(SessionParameters(opened.sessionId, opened.connId, opened.masterSecret, server = server), cryptoProvider)
        crypto.deriveKeys()
        log("session ${opened.sessionId} connId=${opened.connId} accepted by ticket")
        return ExitSession(opened.sessionId, opened.connId, crypto).also { sessions[opened.connId] = it }
    }

    private suspend fun onDatagram(peer: SocketAddress, bytes: ByteArray) {
        // The peer's known session first, then every session's keys in turn.
        udpLinks[peer]?.let { link ->
            link.session.crypto.decryptPacket(bytes)?.let { return onFrame(link, it.first, it.second) }
        }
        for (session in sessions.values) {
            val frame = session.crypto.decryptPacket(bytes) ?: continue
            return onFrame(newUdpLink(peer, session), frame.first, frame.second)
        }
        // A first packet with the ticket frame (length ‖ ticket) in front of it.
        val end = if (bytes.size > 2) 2 + u16(bytes, 0) else return
        if (bytes.size <= end) return
        val session = sessionForTicket(bytes.copyOfRange(2, end).decodeToString()) ?: return
        val frame = session.crypto.decryptPacket(bytes.copyOfRange(end, bytes.size)) ?: return
        onFrame(newUdpLink(peer, session), frame.first, frame.second)
    }

    private fun newUdpLink(peer: SocketAddress, session: ExitSession): Link =
        Link(session) { packet ->
            paceUdp(packet.size)
            udp.send(Datagram(ByteReadPacket(packet), peer))
        }.also { udpLinks.put(peer, it)?.close() }

    /** Waits until the UDP link is free for [bytes] more (see [UDP_BYTES_PER_MS]) and books it. */
    private suspend fun paceUdp(bytes: Int) {
        val now = System.nanoTime()
        val freeAt = udpFreeAtNanos.accumulateAndGet(bytes * 1_000_000L / UDP_BYTES_PER_MS) { at, d -> maxOf(at, now) + d }
        delay((freeAt - now) / 1_000_000)
    }

    private suspend fun serveStealth(socket: Socket) {
        val input = socket.openReadChannel()
        val output = socket.openWriteChannel()
        var link: Link? = null
        try {
            val header = ByteArray(5)
            input.readFully(header)
            val hello = ByteArray(TlsWire.recordLength(header))
            input.readFully(hello)
            val identity = TlsWire.helloSessionId(hello)
            val session = identity?.takeIf { header[0].toInt() == TlsWire.RECORD_HANDSHAKE }?.let {
                sessionForIdentity(it) ?: ticketRecordSession(input)?.let { sessionForIdentity(identity) }
            }
            if (identity == null || session == null) {
                // Fatal handshake_failure: the client reads it as "missing session".
                output.writeFully(TlsServerWire.buildRecord(TlsWire.RECORD_ALERT, byteArrayOf(2, 40)))
                output.flush()
                return
            }
            val writeMutex = Mutex()
            val stealthLink = Link(session) { packet ->
                writeMutex.withLock {
                    output.writeFully(TlsWire.buildTlsAppDataRecord(packet))
                    output.flush()
                }
            }
            link = stealthLink
            writeMutex.withLock {
                output.writeFully(
                    TlsServerWire.buildServerHello(identity) +
                        TlsServerWire.buildRecord(TlsWire.RECORD_CCS, byteArrayOf(1)) +
                        TlsWire.buildTlsAppDataRecord(Random.nextBytes(32)) +
                        TlsWire.buildTlsAppDataRecord(session.crypto.encryptPacket(ByteArray(0), SessionControl.CONN_PING)),
                )
                output.flush()
            }
            while (true) {
                input.readFully(header)
                val body = ByteArray(TlsWire.recordLength(header))
                input.readFully(body)
                if (header[0].toInt() == TlsWire.RECORD_ALERT) break
                if (header[0].toInt() != TlsWire.RECORD_APP_DATA) continue
                // A ticket record after the hello decrypts to nothing and is passed over.
                for ((connId, data) in session.crypto.decryptFrames(body)) onFrame(stealthLink, connId, data)
            }
        } catch (e: Exception) {
            // The client went away.
        } finally {
            link?.close()
            socket.close()
        }
    }

    /** The session of the ticket record that follows the ClientHello, if one comes. */
    private suspend fun ticketRecordSession(input: ByteReadChannel): ExitSession? = withTimeoutOrNull(TICKET_RECORD_WAIT_MS) {
        val header = ByteArray(5)
        input.readFully(header)
        val body = ByteArray(TlsWire.recordLength(header))
        input.readFully(body)
        if (header[0].toInt() == TlsWire.RECORD_APP_DATA) sessionForTicket(body.decodeToString()) else null
    }

    /** The session whose bind identity (version, connId, MAC under K_pad) this is. */
    private suspend fun sessionForIdentity(identity: ByteArray): ExitSession? {
        if (identity.size != HandshakeAuth.PSK_BIND_IDENTITY_LEN || identity[0] != HandshakeAuth.PSK_BIND_VERSION) return null
        val connId = u32(identity, 1)
        val session = sessions[connId] ?: return null
        val macEnd = 5 + HandshakeAuth.PSK_BIND_MAC_LEN
        val expected = session.crypto.handshakePskIdentity(connId, null)
        return session.takeIf { expected.copyOfRange(0, macEnd).contentEquals(identity.copyOfRange(0, macEnd)) }
    }

    private suspend fun onFrame(link: Link, connId: Int, data: ByteArray) {
        when {
            SessionControl.isPingFrame(connId) -> link.send(SessionControl.CONN_PING, ByteArray(0))
            connId == 0 -> forwardIpv4Udp(link, data)
            else -> link.streamInput(connId)?.trySend(data)
        }
    }

    /** Sends the UDP payload of a raw IPv4 packet from the flow's local socket; other protocols are dropped. */
    private suspend fun forwardIpv4Udp(link: Link, packet: ByteArray) {
        if (packet.size < 28 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return
        val ihl = (packet[0].toInt() and 0x0F) * 4
        val total = minOf(u16(packet, 2), packet.size)
        if (total < ihl + 8) return
        val src = packet.copyOfRange(12, 16)
        val dst = packet.copyOfRange(16, 20)
        val srcPort = u16(packet, ihl)
        val dstPort = u16(packet, ihl + 2)
        val dstHost = InetAddress.getByAddress(dst).hostAddress
        val key = "${InetAddress.getByAddress(src).hostAddress}:$srcPort>$dstHost:$dstPort"
        val socket = link.udpFlows[key] ?: aSocket(selector).udp().bind().also { socket ->
            link.udpFlows[key] = socket
            link.scope.launch {
                try {
                    while (true) {
                        val reply = withTimeoutOrNull(UDP_FLOW_IDLE_MS) { socket.receive() } ?: break
                        val payload = reply.packet.readByteArray()
                        link.send(0, ipv4Udp(dst, src, dstPort, srcPort, payload))
                    }
                } finally {
                    link.udpFlows.remove(key)
                    socket.close()
                }
            }
        }
        socket.send(Datagram(ByteReadPacket(packet.copyOfRange(ihl + 8, total)), InetSocketAddress(dstHost, dstPort)))
    }

    /** Relays one connId stream: waits for its address header, connects, then copies both ways. */
    private suspend fun runStream(link: Link, connId: Int, inbox: Channel<ByteArray>) {
        var pending = ByteArray(0)
        var target: Target? = null
        while (target == null) {
            pending += inbox.receiveCatching().getOrNull() ?: return
            target = parseTarget(pending)
        }
        val socket = aSocket(selector).tcp().connect(target.host, target.port)
        try {
            val remoteIn = socket.openReadChannel()
            val remoteOut = socket.openWriteChannel()
            coroutineScope {
                launch {
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = remoteIn.readAvailable(buf)
                        if (n < 0) break
                        if (n > 0) link.send(connId, buf.copyOf(n))
                    }
                    // The remote side closed: the stream ends, and later client bytes are dropped.
                    inbox.close()
                }
                val first = pending.copyOfRange(target.headerLen, pending.size)
                if (first.isNotEmpty()) {
                    remoteOut.writeFully(first)
                    remoteOut.flush()
                }
                for (chunk in inbox) {
                    remoteOut.writeFully(chunk)
                    remoteOut.flush()
                }
            }
        } finally {
            socket.close()
        }
    }

    /**
     * One client transport: a stealth TCP connection, or one UDP peer address. Its streams and
     * UDP flows live as long as it does.
     */
    private inner class Link(val session: ExitSession, private val write: suspend (ByteArray) -> Unit) {
        private val job = SupervisorJob(this@ExitServer.scope.coroutineContext[Job])
        val scope = CoroutineScope(this@ExitServer.scope.coroutineContext + job)
        private val streams = ConcurrentHashMap<Int, Channel<ByteArray>>()
        val udpFlows = ConcurrentHashMap<String, BoundDatagramSocket>()

        suspend fun send(connId: Int, data: ByteArray) = write(session.crypto.encryptPacket(data, connId))

        /** The input of stream [connId], started on its first payload; null once the stream has ended. */
        fun streamInput(connId: Int): Channel<ByteArray>? = streams.getOrPut(connId) {
            Channel<ByteArray>(Channel.UNLIMITED).also { inbox ->
                scope.launch {
                    try {
                        runStream(this@Link, connId, inbox)
                    } catch (e: Exception) {
                        if (e !is CancellationException) log("stream $connId of ${session.sessionId}: ${e.message}")
                    } finally {
                        // The entry stays, closed, so data for an ended stream is never read as a new header.
                        inbox.close()
                    }
                }
            }
        }.takeUnless { it.isClosedForSend }

        fun close() {
            job.cancel()
            udpFlows.values.forEach { it.close() }
        }
    }

    override fun close() {
        scope.cancel()
        runCatching { http.stop(0) }
        runCatching { udp.close() }
        runCatching { tcpServer.close() }
        runCatching { selector.close() }
    }
}

/** ATYP(1) ‖ PORT(2, BE) ‖ ADDR (4 bytes, length + name, or 16 bytes); null while incomplete. */
private fun parseTarget(b: ByteArray): Target? {
    if (b.size < 4) return null
    val port = u16(b, 1)
    return when (b[0].toInt()) {
        1 -> if (b.size < 7) null else Target(InetAddress.getByAddress(b.copyOfRange(3, 7)).hostAddress, port, 7)
        3 -> {
            val end = 4 + (b[3].toInt() and 0xFF)
            if (b.size < end) null else Target(b.copyOfRange(4, end).decodeToString(), port, end)
        }
        4 -> if (b.size < 19) null else Target(InetAddress.getByAddress(b.copyOfRange(3, 19)).hostAddress, port, 19)
        else -> throw IllegalArgumentException("bad address type ${b[0]}")
    }
}

/** An IPv4/UDP packet from [src]:[srcPort] to [dst]:[dstPort], with both checksums. */
private fun ipv4Udp(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
    val total = 28 + payload.size
    val p = ByteArray(total)
    p[0] = 0x45
    put16(p, 2, total)
    p[6] = 0x40 // don't fragment
    p[8] = 64 // TTL
    p[9] = 17
    src.copyInto(p, 12)
    dst.copyInto(p, 16)
    put16(p, 20, srcPort)
    put16(p, 22, dstPort)
    put16(p, 24, 8 + payload.size)
    payload.copyInto(p, 28)
    return Ipv4Checksums.fix(p)
}

private fun u16(b: ByteArray, off: Int): Int = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

private fun u32(b: ByteArray, off: Int): Int = (u16(b, off) shl 16) or u16(b, off + 2)

private fun put16(b: ByteArray, off: Int, v: Int) {
    b[off] = (v shr 8).toByte()
    b[off + 1] = v.toByte()
}

private fun log(message: String) = println("[exit] $message")

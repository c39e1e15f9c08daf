package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.SocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.io.readByteArray
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * Data plane transport to one exit: CryptoManager packets, either one per UDP datagram to
 * `address:port`, or inside TLS-looking records over stealth TCP to the relay or the exit's
 * TCP port. Over UDP, the first datagram of a session with a ticket starts with the ticket frame.
 *
 * Stealth handshake: the client sends a ClientHello record (SNI = [customSni], legacy_session_id =
 * the 32-byte bind identity), followed by the ticket as an application-data record when one is
 * sent. The server answers ServerHello (echoing the session id), CCS, a dummy Finished (0x17) and a
 * 0x17 record holding a packet under the session keys; the last one proves the server holds the
 * session. After that each 0x17 record carries one or more packets, both ways.
 */
class DataPlaneClient(
    private val params: SessionParameters,
    val crypto: CryptoManager,
    private val enableStealth: Boolean,
    private val customSni: String?,
    private val onFailure: (String) -> Unit,
) {
    private val selector = SelectorManager(Dispatchers.IO)

    /** UDP: the exit's `address:port`. Stealth: the relay or exit TCP endpoint. */
    val serverAddress: SocketAddress = if (enableStealth) {
        InetSocketAddress(params.server.resolvedConnectAddress(), params.server.resolvedConnectTcpPort())
    } else {
        InetSocketAddress(params.server.address, params.server.port)
    }

    @Volatile
    private var udpSocket: BoundDatagramSocket? = null

    @Volatile
    private var tcp: ProtectedTcpConnection? = null

    @Volatile
    private var closed = false

    private val writeMutex = Mutex()
    private val decryptFailures = AtomicInteger(0)

    /** Opens the transport and checks that the exit answers under this session's keys. */
    suspend fun start(sendTicket: Boolean = false, bindPsk: Boolean = false) {
        if (enableStealth) startStealth(sendTicket, bindPsk) else startUdp()
    }

    private suspend fun startUdp() {
        // The exit's datagrams wait here while the receive loop is busy; the default buffer
        // (about 200 KB on Linux) holds only a dozen of them, and the kernel drops the rest.
        val socket = aSocket(selector).udp().bind { receiveBufferSize = UDP_RECEIVE_BUFFER_BYTES }
        udpSocket = socket
        // The probe is a ping frame; the exit answers pings, so any reply proves the session. A
        // session with a ticket is not registered: the ticket frame goes in front of the probe.
        val ticketFrame = params.ticket?.takeIf { it.isNotBlank() }?.let { HandshakeAuth.encodeTicketFrame(it) } ?: ByteArray(0)
        verifyUdpReachabilityProbe(socket, ticketFrame + crypto.encryptPacket(ByteArray(0), SessionControl.CONN_PING))
    }

    private suspend fun startStealth(sendTicket: Boolean, bindPsk: Boolean) {
        val server = params.server
        val host = server.resolvedConnectAddress()
        val port = server.resolvedConnectTcpPort()
        val sni = customSni ?: StealthSni.requireForAttempt(server)
        val conn = try {
            connectProtectedTcp(selector, host, port, TCP_CONNECT_TIMEOUT_MS, null)
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            throw Exception("TCP connect failed $host:$port: ${e.message}", e)
        }
        tcp = conn
        // A ticket goes with the hello only when asked for and not in the PSK-bind retry.
        val ticket = params.ticket?.takeIf { sendTicket && !bindPsk && it.isNotBlank() }
        val identity = crypto.handshakePskIdentity(params.connId, ticket)
        val hello = TlsWire.buildClientHello(sni, identity)
        val early = ticket?.let { HandshakeAuth.wrapTicketEarlyData(it) } ?: ByteArray(0)
        conn.output.writeFully(hello + early)
        conn.output.flush()

        val helloStartedAt = getNowMillis()
        val serverHello = try {
            withTimeout(StealthHandshake.SERVER_HELLO_TIMEOUT_MS) {
                readServerHelloRecord(conn.input, helloStartedAt, sni)
            }
        } catch (e: TimeoutCancellationException) {
            throw Exception("ServerHello read failed: no response in ${StealthHandshake.SERVER_HELLO_TIMEOUT_MS}ms SNI=$sni", e)
        } catch (e: IOException) {
            throw Exception("connection closed before ServerHello (TCP was up, 0 bytes back) SNI=$sni", e)
        }
        val handshakeType = serverHello.firstOrNull()?.toInt()?.and(0xFF)
        if (handshakeType != TlsWire.HANDSHAKE_SERVER_HELLO) {
            throw Exception("Expected ServerHello, got handshake type $handshakeType")
        }
        if (!identity.contentEquals(TlsWire.helloSessionId(serverHello))) {
            throw Exception("ServerHello session id mismatch SNI=$sni")
        }
        if (!readOptionalServerCcs(conn.input) || !readOptionalServerFinished(conn.input)) {
            throw Exception("ServerHello flight not Ximera mock SNI=$sni")
        }
        readOptionalHandshakeAppData(conn.input)
            ?: throw Exception("Handshake app data does not decrypt: not Ximera mock SNI=$sni")
        ConnectionLog.i("Stealth handshake OK $host:$port SNI=$sni${if (ticket != null) " ticket" else ""}${if (bindPsk) " bindPsk" else ""}")
    }

    /**
     * Sends [data] on [connId]. With fragmentation on, the first chunk of a stream is split after
     * its [headerLen]-byte address header plus a few random bytes, with a random delay between.
     */
    suspend fun send(data: ByteArray, connId: Int, isFirst: Boolean = false, headerLen: Int = 0) {
        if (isFirst && VpnStateHolder.useFragmentation.value && data.size > headerLen + 1) {
            val cut = headerLen + Random.nextInt(1, minOf(data.size - headerLen, FRAGMENT_MAX_HEAD + 1))
            sendPacket(data.copyOfRange(0, cut), connId)
            delay(Random.nextLong(FRAGMENT_JITTER_MIN_MS, FRAGMENT_JITTER_MAX_MS + 1))
            sendPacket(data.copyOfRange(cut, data.size), connId)
        } else {
            sendPacket(data, connId)
        }
    }

    private suspend fun sendPacket(data: ByteArray, connId: Int) {
        if (closed) throw IllegalStateException("Data plane closed")
        val packet = crypto.encryptPacket(data, connId)
        val udp = udpSocket
        if (udp != null) {
            udp.send(Datagram(ByteReadPacket(packet), serverAddress))
            return
        }
        val conn = tcp ?: throw IllegalStateException("Data plane not started")
        writeMutex.withLock {
            conn.output.writeFully(TlsWire.buildTlsAppDataRecord(packet))
            conn.output.flush()
        }
    }

    /** Reads the next datagram or record and returns the frames it holds under this session's keys. */
    private suspend fun receiveFrames(): List<Pair<Int, ByteArray>> {
        val udp = udpSocket
        if (udp != null) {
            val bytes = receiveUdpDatagram(udp).packet.readByteArray()
            val frame = crypto.decryptPacket(bytes)
            if (frame == null) decryptFailures.incrementAndGet()
            return listOfNotNull(frame)
        }
        val input = (tcp ?: throw IllegalStateException("Data plane not started")).input
        val header = ByteArray(5)
        input.readFully(header)
        val body = ByteArray(TlsWire.recordLength(header))
        input.readFully(body)
        val type = header[0].toInt() and 0xFF
        if (type == TlsWire.RECORD_ALERT) throw Exception("TLS alert from server ${tlsRecordHint(header)}")
        if (type != TlsWire.RECORD_APP_DATA) return emptyList()
        val frames = crypto.decryptFrames(body)
        if (frames.isEmpty()) decryptFailures.incrementAndGet()
        return frames
    }

    /**
     * Hands every received frame to [handler] until the transport ends. Pings are dropped, a kick
     * frame and a transport error end the loop through onFailure. Over TCP a ping goes out every
     * 30 s.
     */
    suspend fun receiveLoop(handler: suspend (Int, ByteArray) -> Unit): Unit = coroutineScope {
        val keepalive = if (tcp != null) {
            launch {
                while (isActive) {
                    delay(TCP_KEEPALIVE_INTERVAL_MS)
                    runCatching { sendPacket(ByteArray(0), SessionControl.CONN_PING) }
                }
            }
        } else {
            null
        }
        try {
            while (isActive && !closed) {
                for ((connId, data) in receiveFrames()) {
                    when {
                        SessionControl.isPingFrame(connId) -> Unit
                        SessionControl.isKickFrame(connId, data) -> {
                            ConnectionLog.w("Session kicked by exit: ${data.decodeToString()}")
                            onFailure(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                            return@coroutineScope
                        }
                        else -> handler(connId, data)
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (!closed) onFailure("data plane receive failed: ${e.message}")
        } finally {
            keepalive?.cancel()
        }
    }

    /**
     * Opens a TCP stream through the exit to its own session API port and waits for the reply, so
     * a transport that only carries pings does not count as working. Relay hops skip it.
     */
    suspend fun requireWorkingExitTcp(desc: String): DataPlaneClient {
        val server = params.server
        if (server.skipsExitTcpProbe()) return this
        val name = server.address.encodeToByteArray()
        val port = server.resolvedApiPort()
        val header = byteArrayOf(3, (port shr 8).toByte(), port.toByte(), name.size.toByte()) + name
        val request = "HEAD / HTTP/1.1\r\nHost: ${server.address}\r\nConnection: close\r\n\r\n".encodeToByteArray()
        try {
            withTimeout(EXIT_TCP_PROBE_TIMEOUT_MS) {
                send(header + request, PROBE_CONN_ID, isFirst = true, headerLen = header.size)
                probeExitTcpReply(PROBE_CONN_ID)
            }
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            close()
            throw Exception("exit TCP probe failed ($desc): ${e.message ?: e::class.simpleName}", e)
        }
        ConnectionLog.i("Exit TCP probe OK: $desc")
        return this
    }

    /** Reads frames until one with data arrives on [connId]; used before the receive loop runs. */
    suspend fun waitForL4Reply(connId: Int) {
        while (true) {
            for ((id, data) in receiveFrames()) {
                if (SessionControl.isKickFrame(id, data)) throw Exception(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                if (id == connId && data.isNotEmpty()) return
            }
        }
    }

    /** Packets received that did not decrypt under this session's keys. */
    fun decryptFailureCount(): Int = decryptFailures.get()

    /** Short description of a TLS record header for logs, e.g. `0x16 handshake 0303 len=122`. */
    fun tlsRecordHint(header: ByteArray): String {
        if (header.size < 5) return "short header (${header.size} bytes)"
        val type = header[0].toInt() and 0xFF
        val kind = when (type) {
            TlsWire.RECORD_CCS -> "ccs"
            TlsWire.RECORD_ALERT -> "alert"
            TlsWire.RECORD_HANDSHAKE -> "handshake"
            TlsWire.RECORD_APP_DATA -> "app_data"
            else -> "unknown"
        }
        val version = "%02x%02x".format(header[1].toInt() and 0xFF, header[2].toInt() and 0xFF)
        return "0x%02x $kind $version len=${TlsWire.recordLength(header)}".format(type)
    }

    fun close() {
        closed = true
        runCatching { tcp?.close?.invoke() }
        runCatching { udpSocket?.close() }
        runCatching { selector.close() }
    }

    private companion object {
        /** Receive buffer asked for the UDP socket; the kernel caps it (net.core.rmem_max on Linux). */
        const val UDP_RECEIVE_BUFFER_BYTES = 4 * 1024 * 1024

        /** Most payload bytes that go with the header in the first fragment. */
        const val FRAGMENT_MAX_HEAD = 8
        const val FRAGMENT_JITTER_MIN_MS = 5L
        const val FRAGMENT_JITTER_MAX_MS = 40L
    }
}

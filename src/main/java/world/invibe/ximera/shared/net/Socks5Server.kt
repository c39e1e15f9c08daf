package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.SocketOptions
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.copyTo
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeShort
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * SOCKS5 server implementation for Ximera.
 * Bridges local SOCKS5 connections to the Ximera Data Plane.
 */
class Socks5Server(
    val dataPlane: DataPlaneClient,
    private val port: Int = 1080
) {
    companion object {
        /**
         * Used as the first byte of every SOCKS5 reply this server writes.
         */
        private const val SOCKS_VERSION: Byte = 0x05
    }

    /**
     * Chosen in handleClient from the first byte a client sends, and selects the handshake parser
     * and the reply format.
     */
    enum class ProxyProtocol {
        SOCKS5,
        SOCKS4,
        HTTP_CONNECT
    }

    /**
     * Shared by the listening socket, the accepted client sockets and the direct outbound sockets
     * of the bypass path; both start's finally block and stop close it.
     */
    private val selectorManager = SelectorManager(Dispatchers.IO)
    // Active connections, keyed by connection id
    private val activeConnections: MutableMap<Int, Channel<ByteArray>> = LinkedHashMap()
    /**
     * Guards activeConnections, which is a plain LinkedHashMap reached from both client coroutines
     * and dispatchInbound.
     */
    private val connMutex = Mutex()
    /**
     * Each handleClient call takes the next id, starting at 1000, even when the handshake is later
     * rejected.
     */
    private val nextConnId = AtomicInteger(1000)
    /**
     * Set by start once binding succeeds, so that stop can close the listener from outside the
     * server coroutine.
     */
    private var serverSocket: ServerSocket? = null

    fun start(
        scope: CoroutineScope,
        startReceiveLoop: Boolean = true,
    ): Job = scope.launch {
        try {
            // If bindLocal throws after all its attempts, the catch below handles it and the
            // finally block closes the selector.
            val server = bindLocal(port).also { serverSocket = it }
            println("SOCKS5 Server started on port $port")
            if (startReceiveLoop) {
                // Launched as a child of the server job, so cancelling the returned Job also
                // cancels it.
                launch { runReceiveLoop() }
            }

            while (isActive) {
                // accept suspends until a client connects; closing the listener through stop makes
                // it throw, which ends the loop through the catch.
                val client = server.accept()
                // Inside launch, this is the client coroutine's own scope, so the response writer
                // that handleClient starts becomes its child and is cancelled together with it.
                launch { handleClient(client, this) }
            }
        } catch (e: Exception) {
            // Expected shutdown errors
            val isExpected = e is kotlinx.coroutines.CancellationException ||
                    e::class.simpleName == "ClosedChannelException" ||
                    e::class.simpleName == "SocketException" ||
                    e.message?.contains("Closed") == true
            
            if (!isExpected) {
                e.printStackTrace()
            }
        } finally {
            // Runs on every exit, including cancellation, and repeats what stop does; runCatching
            // makes a second close harmless.
            runCatching { serverSocket?.close() }
            runCatching { selectorManager.close() }
        }
    }

    /** Binds the listening socket on 127.0.0.1, retrying up to 5 times with a growing delay. */
    private suspend fun bindLocal(port: Int): ServerSocket {
        var last: Exception? = null
        // After each failed attempt it waits 150, 300, 450, 600 and then 750 ms, so five failures
        // cost about 2.25 s before the last error is thrown.
        repeat(5) { attempt ->
            try {
                return aSocket(selectorManager).tcp().bind("127.0.0.1", port) {
                    reuseAddress = true
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the scope is not mistaken for a bind
                // failure that would be retried.
                if (e is CancellationException) throw e
                last = e
                delay(150L * (attempt + 1))
            }
        }
        val err = last ?: Exception("bind 127.0.0.1:$port failed")
        println("SOCKS5 bind failed on port $port: ${err.message}")
        throw err
    }

    /** Stop the SOCKS5 server and close the listening socket. */
    fun stop() {
        runCatching { serverSocket?.close() }
        runCatching { selectorManager.close() }
    }

    /** Hands inbound data to the channel of the given connection, if it is still open. */
    suspend fun dispatchInbound(connId: Int, data: ByteArray) {
        // Downlink bytes are counted before the lookup, so data for a connection that is already
        // gone is still counted.
        VpnStateHolder.addSessionTraffic(down = data.size.toLong())
        // The lock is held only for the lookup; the send happens outside it, so a full channel
        // does not block other connections from registering or being looked up.
        val channel = connMutex.withLock { activeConnections[connId] } ?: return
        try {
            // Suspends while the connection already has 64 chunks queued; a channel cancelled by
            // handleClient's cleanup makes it throw, and the catch drops the data.
            channel.send(data)
        } catch (e: Exception) {
            // The connection was closed meanwhile; the data is dropped.
        }
    }

    internal suspend fun handleClient(socket: Socket, scope: CoroutineScope) {
        val input = socket.openReadChannel()
        val output = socket.openWriteChannel(autoFlush = true)

        val connId = nextConnId.getAndIncrement()
        
        try {
            // Handshake
            val firstByte = input.readByte()
            // Byte 5 selects SOCKS5, byte 4 selects SOCKS4, byte 0x43 ('C') selects HTTP CONNECT;
            // the version byte is consumed here, so each parser below starts at the next field.
            val protocol = when (firstByte.toInt()) {
                5 -> ProxyProtocol.SOCKS5
                4 -> ProxyProtocol.SOCKS4
                0x43 -> { // 'C' for CONNECT
                    ProxyProtocol.HTTP_CONNECT
                }
                else -> { // Unsupported
                    socket.close()
                    return
                }
            }
            var host = ""
            var destPort = 0
            var portBytes = ByteArray(0)
            var ipBytes = ByteArray(0)
            var socksHeader = ByteArray(0)

            when (protocol) {
                ProxyProtocol.SOCKS5 -> {
                    // The greeting's method list is read and discarded; the reply 05 00 always
                    // selects "no authentication", whatever the client offered.
                    val nMethods = input.readByte().toInt() and 0xFF
                    input.readFully(ByteArray(nMethods))
                    
                    output.writeByte(SOCKS_VERSION)
                    output.writeByte(0)
                    output.flush()

                    // The request is VER, CMD, RSV, ATYP, followed by the address and port.
                    input.readByte() // version
                    val cmd = input.readByte()
                    input.readByte() // rsv
                    val atyp = input.readByte()

                    if (cmd != 1.toByte()) { // Only CONNECT supported
                        // Reply "command not supported" with an IPv4 0.0.0.0:0 bind address
                        output.writeByte(SOCKS_VERSION)
                        output.writeByte(7)
                        output.writeByte(0)
                        output.writeByte(1)
                        output.writeFully(ByteArray(4))
                        output.writeShort(0)
                        output.flush()
                        socket.close()
                        return
                    }

                    val addressBytes = when (atyp.toInt()) {
                        1 -> { // IPv4
                            val bytes = ByteArray(4)
                            input.readFully(bytes)
                            host = bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
                            bytes
                        }
                        3 -> { // Domain
                            val len = input.readByte().toInt() and 0xFF
                            val domainBytes = ByteArray(len)
                            input.readFully(domainBytes)
                            host = domainBytes.decodeToString()
                            // The domain's address bytes keep their one-byte length prefix, so
                            // "example.com" (11 bytes) becomes 12 address bytes.
                            byteArrayOf(len.toByte()) + domainBytes
                        }
                        4 -> { // IPv6
                            val bytes = ByteArray(16)
                            input.readFully(bytes)
                            // Each pair of IPv6 bytes becomes one hex group, giving the 8
                            // colon-separated groups of the usual text form.
                            host = (0 until 16 step 2).joinToString(":") {
                                "%x".format(((bytes[it].toInt() and 0xFF) shl 8) or (bytes[it + 1].toInt() and 0xFF))
                            }
                            bytes
                        }
                        else -> {
                            socket.close()
                            return
                        }
                    }

                    portBytes = ByteArray(2)
                    input.readFully(portBytes)
                    // The port is big-endian: bytes 01 BB give (1 shl 8) or 187 = 443.
                    destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                    ipBytes = if (atyp == 1.toByte()) addressBytes else ByteArray(4)
                    socksHeader = byteArrayOf(atyp) + portBytes + addressBytes
                }
                ProxyProtocol.SOCKS4 -> {
                    // After the version byte a SOCKS4 request carries CD, DSTPORT, DSTIP and a
                    // NUL-terminated user id, read in that order.
                    val cmd = input.readByte()
                    if (cmd != 1.toByte()) { // Only CONNECT supported
                        output.writeByte(0)
                        output.writeByte(91) // Rejected
                        output.writeFully(ByteArray(6))
                        output.flush()
                        socket.close()
                        return
                    }
                    portBytes = ByteArray(2)
                    input.readFully(portBytes)
                    destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                    ipBytes = ByteArray(4)
                    input.readFully(ipBytes)
                    
                    // Skip user ID
                    while (input.readByte() != 0.toByte()) { }
                    
                    val atyp: Byte
                    val addressBytes: ByteArray
                    // SOCKS4a: Check for domain name if IP is 0.0.0.x
                    if (ipBytes[0] == 0.toByte() && ipBytes[1] == 0.toByte() && ipBytes[2] == 0.toByte() && ipBytes[3] != 0.toByte()) {
                        // SOCKS4a detected, read domain
                        val domainList = mutableListOf<Byte>()
                        while (true) {
                            val b = input.readByte()
                            if (b == 0.toByte()) break
                            // The check runs before each byte is added, so a 255-byte name is
                            // accepted and a 256th byte triggers rejection code 91.
                            if (domainList.size >= 255) { // Must fit the one-byte length in the address header
                                output.writeByte(0)
                                output.writeByte(91) // Rejected
                                output.writeFully(ByteArray(6))
                                output.flush()
                                socket.close()
                                return
                            }
                            domainList.add(b)
                        }
                        val domainBytes = domainList.toByteArray()
                        host = domainBytes.decodeToString()
                        atyp = 3
                        // The same ATYP 3 layout as SOCKS5 domains is used, so the data plane gets
                        // one header format for both protocols.
                        addressBytes = byteArrayOf(domainBytes.size.toByte()) + domainBytes
                    } else {
                        // SOCKS4 without a domain keeps the 4 IP bytes as an IPv4 target with ATYP
                        // 1.
                        host = ipBytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
                        atyp = 1
                        addressBytes = ipBytes
                    }
                    
                    socksHeader = byteArrayOf(atyp) + portBytes + addressBytes
                }
                ProxyProtocol.HTTP_CONNECT -> {
                    // "CONNECT host:port HTTP/1.1"
                    // We already read the first 'C'
                    val line = "C" + (input.readUTF8Line() ?: "")
                    val parts = line.split(" ")
                    if (parts.size < 2 || parts[0] != "CONNECT") {
                        socket.close()
                        return
                    }
                    
                    val target = parts[1].split(":")
                    host = target[0]
                    // A missing or non-numeric port falls back to 443: "example.com" and
                    // "example.com:abc" both give 443.
                    destPort = if (target.size > 1) target[1].toIntOrNull() ?: 443 else 443
                    // Packs the port big-endian so the header matches the SOCKS forms: 8080 gives
                    // 1F 90.
                    portBytes = byteArrayOf((destPort shr 8).toByte(), destPort.toByte())
                    
                    // Read and ignore headers until end
                    while (true) {
                        val headerLine = input.readUTF8Line()
                        // A blank line ends the headers, and null at end of stream ends the loop
                        // too.
                        if (headerLine.isNullOrEmpty()) break
                    }
                    
                    val isIp = host.split(".").let { parts ->
                        parts.size == 4 && parts.all { it.toIntOrNull()?.let { p -> p in 0..255 } ?: false }
                    }
                    
                    val (atyp, addressBytes) = if (isIp) {
                        // IPv4
                        1.toByte() to host.split(".").map { it.toInt().toByte() }.toByteArray()
                    } else {
                        val domainBytes = host.encodeToByteArray()
                        if (domainBytes.size > 255) { // Must fit the one-byte length in the address header
                            socket.close()
                            return
                        }
                        3.toByte() to (byteArrayOf(domainBytes.size.toByte()) + domainBytes)
                    }

                    ipBytes = if (atyp == 1.toByte()) addressBytes else ByteArray(4)
                    socksHeader = byteArrayOf(atyp) + portBytes + addressBytes
                }
            }

            // Check if destination should bypass tunnel
            if (shouldBypass(host)) {
                // The bypass path writes its own success or error reply and relays directly, so no
                // channel is registered and the data plane never sees this connection.
                handleBypass(socket, input, output, host, destPort, protocol, portBytes, ipBytes)
                return
            }

            // The client gets its success reply before any data-plane traffic, so the first bytes
            // read afterwards are application data.
            sendSuccessResponse(output, protocol, portBytes, ipBytes)

            // Setup response forwarding channel
            val responseChannel = Channel<ByteArray>(64)
            // Registered only after the handshake succeeds, so dispatchInbound drops data for ids
            // that have no channel yet.
            connMutex.withLock { activeConnections[connId] = responseChannel }

            // Start response writer
            val responseWriterJob = scope.launch {
                try {
                    for (respData in responseChannel) {
                        output.writeFully(respData)
                    }
                } catch (e: Exception) {
                    socket.close()
                }
            }

            try {
                val buffer = ByteArray(16384) // 16KB read buffer
                var isFirst = true
                while (true) {
                    // Returns -1 once the client has closed its side, which ends the uplink loop
                    // and leads to the cleanup below.
                    val bytesRead = input.readAvailable(buffer)
                    if (bytesRead == -1) break
                    // Copied because buffer is reused by the next read while earlier data may
                    // still be in use downstream.
                    var data = buffer.copyOfRange(0, bytesRead)
                    
                    // Track traffic (outgoing)
                    VpnStateHolder.addSessionTraffic(up = data.size.toLong())
                    
                    // If a TLS handshake record (0x16) arrived only in part,
                    // read the rest of the record before forwarding it.
                    if (data.isNotEmpty() && data[0] == TlsWire.RECORD_HANDSHAKE.toByte() && data.size >= 5) {
                        // Bytes 3-4 of the record header give the body length: header 16 03 01 02
                        // 00 means 512, so 517 bytes in total; if 300 arrived, 217 more are read.
                        val tlsRecordLength = ((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)
                        val totalTlsLength = 5 + tlsRecordLength
                        // Only totals up to 16384 bytes (bodies up to 16379) are completed; larger
                        // lengths are forwarded as read.
                        if (totalTlsLength in 5..16384 && data.size < totalTlsLength) {
                            val needed = totalTlsLength - data.size
                            val extra = ByteArray(needed)
                            input.readFully(extra)
                            data += extra
                            VpnStateHolder.addSessionTraffic(up = needed.toLong())
                        }
                    }

                    if (isFirst) {
                        isFirst = false
                        
                        // Drop bytes that follow the first TLS handshake record
                        if (data.isNotEmpty() && data[0] == TlsWire.RECORD_HANDSHAKE.toByte() && data.size >= 5) {
                            val tlsRecordLength = ((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)
                            val totalTlsLength = 5 + tlsRecordLength
                            if (totalTlsLength in 5..16384 && data.size > totalTlsLength) {
                                data = data.copyOfRange(0, totalTlsLength)
                            }
                        }
                        
                        // The first packet carries the SOCKS address header in front of the data
                        val initialPayload = socksHeader + data
                        // Only the first call passes true along with the header length; later
                        // chunks pass false and no size.
                        dataPlane.send(initialPayload, connId, true, socksHeader.size)
                    } else {
                        dataPlane.send(data, connId, false)
                    }
                }
            } finally {
                // Removing the map entry before cancelling the channel stops new replies from being
                // queued into it; cancel also releases a send that already waits on a full channel,
                // and drops its data.
                connMutex.withLock { activeConnections.remove(connId) }
                // Cancelling the channel also ends the writer's for loop.
                responseChannel.cancel()
                responseWriterJob.cancel()
            }
        } catch (e: Exception) {
            // Errors end the session; the socket is closed below
        } finally {
            // Runs on every path, including the early returns for rejected requests and the return
            // after the bypass relay.
            socket.close()
        }
    }

    // Writes the success reply for the given proxy protocol and flushes the channel.
    private suspend fun sendSuccessResponse(
        output: ByteWriteChannel,
        protocol: ProxyProtocol,
        portBytes: ByteArray,
        ipBytes: ByteArray
    ) {
        when (protocol) {
            ProxyProtocol.SOCKS5 -> {
                output.writeByte(SOCKS_VERSION)
                output.writeByte(0x00)
                output.writeByte(0x00)
                output.writeByte(0x01)
                output.writeFully(ByteArray(4)) // bound address 0.0.0.0
                output.writeShort(0)
            }
            ProxyProtocol.SOCKS4 -> {
                output.writeByte(0x00)
                output.writeByte(0x5A) // Success (0x5A = 90)
                output.writeFully(portBytes)
                output.writeFully(ipBytes)
            }
            ProxyProtocol.HTTP_CONNECT -> {
                output.writeFully("HTTP/1.1 200 Connection Established\r\n\r\n".encodeToByteArray())
            }
        }
        // One flush covers all three formats, so the client sees the reply before any relayed
        // data.
        output.flush()
    }

    /**
     * Write a protocol-specific failure reply to the client and flush it.
     */
    private suspend fun sendErrorResponse(
        output: ByteWriteChannel,
        protocol: ProxyProtocol,
        portBytes: ByteArray,
        ipBytes: ByteArray
    ) {
        // If the client socket is already closed, the write throws, which propagates out of
        // handleBypass and is caught in handleClient before its socket is closed.
        when (protocol) {
            ProxyProtocol.SOCKS5 -> {
                output.writeByte(SOCKS_VERSION)
                output.writeByte(1) // general failure
                output.writeByte(0) // reserved
                output.writeByte(1) // address type IPv4
                output.writeFully(ByteArray(4))
                output.writeShort(0)
                output.flush()
            }
            ProxyProtocol.SOCKS4 -> {
                output.writeByte(0)
                output.writeByte(91) // request rejected or failed
                output.writeFully(portBytes)
                output.writeFully(ipBytes)
                output.flush()
            }
            ProxyProtocol.HTTP_CONNECT -> {
                output.writeFully("HTTP/1.1 502 Bad Gateway\r\n\r\n".encodeToByteArray())
                output.flush()
            }
        }
    }

    /**
     * Check if connection to host should bypass the tunnel (split tunneling).
     * Returns true if the host matches any excluded route.
     */
    private fun shouldBypass(host: String): Boolean {
        // Reads the current values of the shared state each time, so changes to the exclusion list
        // apply to new connections only.
        if (!VpnStateHolder.splitTunnelingEnabled.value) return false
        val excludedRoutes = VpnStateHolder.excludedRoutes.value
        if (excludedRoutes.isEmpty()) return false

        // Check exact match
        if (host in excludedRoutes) return true

        // Check wildcard/subdomain match
        return excludedRoutes.any { route ->
            // Wildcard match: *.example.com matches sub.example.com
            (route.startsWith("*") && host.endsWith(route.substring(1))) ||
                // Subdomain match: example.com also matches sub.example.com
                host.endsWith(".$route")
        }
    }

    /**
     * Bypass path: connects directly to the requested host:port and relays bytes
     * between the client and the remote side. Failures are answered with a
     * protocol-appropriate error response.
     */
    private suspend fun handleBypass(
        clientSocket: Socket,
        clientInput: ByteReadChannel,
        clientOutput: ByteWriteChannel,
        host: String,
        port: Int,
        protocol: ProxyProtocol,
        portBytes: ByteArray,
        ipBytes: ByteArray
    ) {
        try {
            // Connect or relay failures are caught at the end and answered with the protocol's
            // error reply.
            val remoteSocket = aSocket(selectorManager).tcp().connect(host, port) {
                socketTimeout = 10_000
            }
            val remoteInput = remoteSocket.openReadChannel()
            val remoteOutput = remoteSocket.openWriteChannel(autoFlush = true)

            // The success reply is sent only after the direct connection is open, so a connect
            // failure gives the client an error reply instead.
            sendSuccessResponse(clientOutput, protocol, portBytes, ipBytes)
            // coroutineScope returns only when both copy directions have finished; each direction
            // closes the other side's socket when its copy ends.
            coroutineScope {
                // Client -> remote
                launch {
                    try {
                        clientInput.copyTo(remoteOutput)
                    } finally {
                        remoteSocket.close()
                    }
                }
                // Remote -> client
                launch {
                    try {
                        remoteInput.copyTo(clientOutput)
                    } finally {
                        clientSocket.close()
                    }
                }
            }
        } catch (e: Exception) {
            // Sent with the same port and IP bytes the success reply would carry, so SOCKS4
            // clients get code 91 for the requested destination.
            sendErrorResponse(clientOutput, protocol, portBytes, ipBytes)
        }
    }

    /** Enables address reuse on the listening socket. */
    private fun SocketOptions.AcceptorOptions.setReuseAddressOptions() {
        this.reuseAddress = true
    }

    /** Formats a byte as unsigned lowercase hex, without padding. */
    private fun formatByteHex(b: Byte): String = (b.toInt() and 0xFF).toString(16)
}

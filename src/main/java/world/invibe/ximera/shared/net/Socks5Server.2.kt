package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

class Socks5Server(
    private val dataPlane: DataPlaneClient
) {
    // Active connections, keyed by connection id
    private val activeConnections = mutableMapOf<Int, Channel<ByteArray>>()
    private val connMutex = Mutex()
    private var nextConnId = 1

    private enum class ProxyProtocol { SOCKS5, SOCKS4, HTTP_CONNECT }

    private suspend fun handleClient(socket: Socket, scope: CoroutineScope) {
        val input = socket.openReadChannel()
        val output = socket.openWriteChannel(autoFlush = true)

        val connId = nextConnId++
        
        try {
            // Handshake
            val firstByte = input.readByte()
            // SOCKS requests start with their version byte. An HTTP request is detected by the 'C'
            // of CONNECT.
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
                    // The offered methods are read and ignored. The reply selects method 0, no
                    // authentication.
                    val nMethods = input.readByte().toInt() and 0xFF
                    input.readFully(ByteArray(nMethods))
                    
                    output.writeByte(5)
                    output.writeByte(0)
                    output.flush()

                    input.readByte() // version
                    val cmd = input.readByte()
                    input.readByte() // rsv
                    val atyp = input.readByte()

                    if (cmd != 1.toByte()) { // Only CONNECT supported
                        // Reply "command not supported" with an IPv4 0.0.0.0:0 bind address
                        output.writeByte(5)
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
                            // The length byte stays in front of the domain so the address keeps
                            // the SOCKS5 domain form.
                            byteArrayOf(len.toByte()) + domainBytes
                        }
                        4 -> { // IPv6
                            val bytes = ByteArray(16)
                            input.readFully(bytes)
                            // Each IPv6 byte becomes its own two-digit hex group, giving 16
                            // colon-separated groups.
                            host = bytes.joinToString(":") { "%02x".format(it) }
                            bytes
                        }
                        else -> {
                            socket.close()
                            return
                        }
                    }

                    portBytes = ByteArray(2)
                    input.readFully(portBytes)
                    // Big-endian port: bytes 0x01 0xBB give 256 + 187 = 443.
                    destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                    // For domain and IPv6 targets the success reply reports 0.0.0.0.
                    ipBytes = if (atyp == 1.toByte()) addressBytes else ByteArray(4)
                    // The header order here is type, port, then address. The SOCKS4 and HTTP
                    // branches build the same layout.
                    socksHeader = byteArrayOf(atyp) + portBytes + addressBytes
                }
                ProxyProtocol.SOCKS4 -> {
                    val cmd = input.readByte()
                    if (cmd != 1.toByte()) { // Only CONNECT supported
                        // A SOCKS4 reply is version 0, a status code, then six zero bytes for port
                        // and address.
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
                        // A SOCKS4a domain is converted to the SOCKS5 domain form, so dataPlane
                        // gets one header layout for every protocol.
                        atyp = 3
                        addressBytes = byteArrayOf(domainBytes.size.toByte()) + domainBytes
                    } else {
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
                    // A missing or non-numeric port falls back to 443.
                    destPort = if (target.size > 1) target[1].toIntOrNull() ?: 443 else 443
                    portBytes = byteArrayOf((destPort shr 8).toByte(), destPort.toByte())
                    
                    // Read and ignore headers until end
                    while (true) {
                        val headerLine = input.readUTF8Line()
                        // A blank line ends the request headers. A null means the input ended.
                        if (headerLine.isNullOrEmpty()) break
                    }
                    
                    // Only four dot-separated numbers in 0..255 count as IPv4. Anything else is
                    // sent as a domain name.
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
                handleBypass(socket, input, output, host, destPort, protocol, portBytes, ipBytes)
                return
            }

            sendSuccessResponse(output, protocol, portBytes, ipBytes)

            // Setup response forwarding channel
            val responseChannel = Channel<ByteArray>(64)
            // The channel is registered under connId before any data is sent, so replies for this
            // connection have somewhere to go.
            connMutex.withLock { activeConnections[connId] = responseChannel }

            // Start response writer
            val responseWriterJob = scope.launch {
                try {
                    for (respData in responseChannel) {
                        output.writeFully(respData)
                    }
                } catch (e: Exception) {
                    // A failed write closes the socket, which also ends the read loop below.
                    socket.close()
                }
            }

            try {
                val buffer = ByteArray(16384) // 16KB read buffer
                var isFirst = true
                while (true) {
                    val bytesRead = input.readAvailable(buffer)
                    // -1 means the client closed its side.
                    if (bytesRead == -1) break
                    // The read buffer is reused on every loop, so each chunk is copied out.
                    var data = buffer.copyOfRange(0, bytesRead)
                    
                    // Track traffic (outgoing)
                    VpnStateHolder.addSessionTraffic(data.size)
                    
                    // If a TLS handshake record (0x16) arrived only in part,
                    // read the rest of the record before forwarding it.
                    if (data.isNotEmpty() && data[0] == 0x16.toByte() && data.size >= 5) {
                        // A TLS record header is type, two version bytes, then a big-endian
                        // length. For 16 03 01 02 00 the length is 0x0200 = 512, so the whole
                        // record is 5 + 512 = 517 bytes.
                        val tlsRecordLength = ((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)
                        val totalTlsLength = 5 + tlsRecordLength
                        // Only records up to 16384 bytes in total are completed, which bounds the
                        // extra allocation. readFully suspends until the rest arrives and throws
                        // if the client closes first, which ends the session.
                        if (totalTlsLength in 5..16384 && data.size < totalTlsLength) {
                            val needed = totalTlsLength - data.size
                            val extra = ByteArray(needed)
                            input.readFully(extra)
                            data += extra
                            // The completing bytes are counted separately because only the first
                            // read was counted above.
                            VpnStateHolder.addSessionTraffic(needed)
                        }
                    }

                    if (isFirst) {
                        isFirst = false
                        
                        // Drop bytes that follow the first TLS handshake record
                        if (data.isNotEmpty() && data[0] == 0x16.toByte() && data.size >= 5) {
                            val tlsRecordLength = ((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)
                            val totalTlsLength = 5 + tlsRecordLength
                            if (totalTlsLength in 5..16384 && data.size > totalTlsLength) {
                                data = data.copyOfRange(0, totalTlsLength)
                            }
                        }
                        
                        // The first packet carries the SOCKS address header in front of the data
                        val initialPayload = socksHeader + data
                        // Only the first send carries the header. The header length travels with
                        // it, and later sends pass just the data.
                        dataPlane.send(initialPayload, connId, true, socksHeader.size)
                    } else {
                        dataPlane.send(data, connId, false)
                    }
                }
            } finally {
                // Removing the map entry before closing the channel stops new replies from being
                // queued into a closed channel.
                connMutex.withLock { activeConnections.remove(connId) }
                responseChannel.close()
                responseWriterJob.cancel()
            }
        } catch (e: Exception) {
            // Errors end the session; the socket is closed below
        } finally {
            // The socket is closed on every exit path, even where it was already closed.
            socket.close()
        }
    }
}

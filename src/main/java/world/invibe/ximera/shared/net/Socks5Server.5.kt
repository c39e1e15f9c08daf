package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.SocketOptions
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Socks5Server {
    private val selectorManager = SelectorManager(Dispatchers.IO)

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
            val remoteSocket = aSocket(selectorManager).tcp().connect(host, port) {
                // Timeout in milliseconds, here 10 seconds.
                socketTimeout = 10_000
            }
            val remoteInput = remoteSocket.openReadChannel()
            // With autoFlush, relayed bytes go out as they arrive, without explicit flushes.
            val remoteOutput = remoteSocket.openWriteChannel(autoFlush = true)

            // The client is told the connection succeeded only after the remote connect returns,
            // so a failed connect reaches the catch and gets an error reply instead.
            sendSuccessResponse(clientOutput, protocol, portBytes, ipBytes)
            // Waits until both relay directions finish. Each direction closes the opposite socket
            // when its copy ends, which ends the other copy too.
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
            sendErrorResponse(clientOutput, protocol, portBytes, ipBytes)
        }
    }

    /** Enables address reuse on the listening socket. */
    private fun SocketOptions.AcceptorOptions.setReuseAddressOptions() {
        this.reuseAddress = true
    }

    /** Formats a byte as unsigned lowercase hex, without padding. */
    private fun formatByteHex(b: Byte): String = (b.toInt() and 0xFF).toString(16)

    /** Wire-protocol flavour of the client connection. Used to shape responses. */
    private enum class ProxyProtocol { SOCKS5, SOCKS4, HTTP_CONNECT }
}

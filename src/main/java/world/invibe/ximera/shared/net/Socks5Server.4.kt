package world.invibe.ximera.shared.net

import android.util.Log
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeShort
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

class Socks5Server(
    private val port: Int = 1080
) {
    companion object {
        private const val TAG = "Socks5Server"
        private const val SOCKS_VERSION: Byte = 0x05
    }

    private enum class ProxyProtocol {
        SOCKS5,
        SOCKS4,
        HTTP_CONNECT
    }

    private var selectorManager: SelectorManager? = null
    private var serverSocket: ServerSocket? = null
    private var isRunningFlag = false
    private var vpnProtectCallback: ((Int) -> Boolean)? = null

    // Metrics callback
    var onTrafficMeasured: ((bytesSent: Long, bytesRecv: Long) -> Unit)? = null

    val isRunning: Boolean get() = isRunningFlag

    // ── Admission control ────────────────────────────────────────────
    private val gate = AdmissionGate(AdmissionLimits())

    private val acceptScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, t -> Log.e(TAG, "Unhandled in socks5", t) }
    )

    /**
     * Set callback to protect VPN socket from routing through tunnel.
     * Must be called before start().
     */
    fun setVpnProtectCallback(protect: (Int) -> Boolean) {
        vpnProtectCallback = protect
    }

    suspend fun start() {
        // The flag is set before binding, so it stays true if bind throws.
        if (isRunningFlag) return
        isRunningFlag = true

        selectorManager = SelectorManager(Dispatchers.IO)

        val builder = aSocket(selectorManager!!).tcp()
        // Loopback only, so only local processes can reach the proxy.
        serverSocket = builder.bind(hostname = "127.0.0.1", port = port)


        // Start accept loop in a separate coroutine scope that won't be cancelled
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isRunningFlag) {
                try {
                    // Stops the loop once stop has cleared the socket.
                    val clientSocket = serverSocket?.accept() ?: break

                    // Handle each client in its own coroutine
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        // Each client gets its own supervisor scope, so a failing client does not
                        // end the accept loop or other clients.
                        handleClient(clientSocket)
                    }
                } catch (e: Exception) {
                    // While running, accept errors are swallowed and the loop keeps accepting.
                    if (!isRunningFlag) break
                }
            }
        }
    }

    fun stop() {
        // Cleared before the socket closes, so the accept loop treats the resulting exception as
        // shutdown and exits.
        isRunningFlag = false

        ProxyStateHolder.resetStats()
        serverSocket?.close()
        serverSocket = null
        selectorManager?.close()
        selectorManager = null
        gate.closeAll()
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
        when (protocol) {
            ProxyProtocol.SOCKS5 -> {
                output.writeByte(SOCKS_VERSION)
                output.writeByte(1) // general failure
                output.writeByte(0) // reserved
                output.writeByte(1) // address type IPv4
                // Zeroed IPv4 bound address and port 0 make the failure reply 10 bytes.
                output.writeFully(ByteArray(4))
                output.writeShort(0)
                output.flush()
            }
            ProxyProtocol.SOCKS4 -> {
                // The reply version byte is 0, then code 91 and the request's port and IP, 8 bytes
                // for 2 port and 4 IP bytes.
                output.writeByte(0)
                output.writeByte(91) // request rejected or failed
                output.writeFully(portBytes)
                output.writeFully(ipBytes)
                output.flush()
            }
            ProxyProtocol.HTTP_CONNECT -> {
                val resp = "HTTP/1.1 502 Bad Gateway\r\n\r\n".encodeToByteArray()
                output.writeFully(resp)
                output.flush()
            }
        }
    }

    /**
     * Check if connection to host should bypass the tunnel (split tunneling).
     * Returns true if the host matches any excluded route.
     */
    private fun shouldBypass(host: String): Boolean {
        // Returns false unless split tunneling is on and some route is excluded. A host then
        // matches exactly, by a route's text after a leading "*" as suffix, or as a subdomain, so
        // "example.com" also covers "a.example.com".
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
}

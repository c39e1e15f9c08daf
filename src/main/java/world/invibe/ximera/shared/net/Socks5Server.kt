package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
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
    private val selectorManager = SelectorManager(Dispatchers.IO)
    private val activeConnections: MutableMap<Int, Channel<ByteArray>> = LinkedHashMap()
    private val connMutex = Mutex()
    private var nextConnId = 1000
    private var serverSocket: ServerSocket? = null

    fun start(
        scope: CoroutineScope,
        startReceiveLoop: Boolean = true,
    ): Job = scope.launch {
        try {
            val server = bindLocal(port).also { serverSocket = it }
            println("SOCKS5 Server started on port $port")
            if (startReceiveLoop) {
                launch { dataPlane.receiveLoop() }
            }

            while (isActive) {
                val client = server.accept()
                // Each client runs in its own child coroutine, so accept keeps looping and
                // cancelling the job ends every client.
                launch { handleClient(client) }
            }
        } catch (e: Exception) {
            // Expected shutdown errors
            val isExpected = e is kotlinx.coroutines.CancellationException ||
                    e::class.simpleName == "ClosedChannelException" ||
                    e::class.simpleName == "SocketException" ||
                    e.message?.contains("Closed") == true
            
            // Closing the socket in stop makes accept throw; those errors are not printed.
            if (!isExpected) {
                e.printStackTrace()
            }
        } finally {
            runCatching { serverSocket?.close() }
            runCatching { selectorManager.close() }
        }
    }

    /** Binds the listening socket on 127.0.0.1, retrying up to 5 times with a growing delay. */
    private suspend fun bindLocal(port: Int): ServerSocket {
        var last: Exception? = null
        repeat(5) { attempt ->
            try {
                return aSocket(selectorManager).tcp().bind("127.0.0.1", port) {
                    reuseAddress = true
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a stopped scope ends the retries instead of counting
                // as a failed bind.
                if (e is CancellationException) throw e
                last = e
                // Waits 150, 300, 450, 600, then 750 ms, 2250 ms in all.
                delay(150L * (attempt + 1))
            }
        }
        // After five failures last is set; the fallback only satisfies the type.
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
        VpnStateHolder.addSessionTraffic(received = data.size.toLong())
        // The lock covers only the lookup; send runs outside it, so a full channel does not block
        // other lookups. Traffic is counted first, even when the connection is gone.
        val channel = connMutex.withLock { activeConnections[connId] } ?: return
        try {
            channel.send(data)
        } catch (e: Exception) {
            // The connection was closed meanwhile; the data is dropped.
        }
    }

}

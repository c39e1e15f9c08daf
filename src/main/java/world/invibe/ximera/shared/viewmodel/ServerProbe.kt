/*
 * Checks that a server accepts a TCP connection on its resolved port within three seconds; a
 * failed connect or timeout reaches the caller as an exception.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import world.invibe.ximera.shared.protocol.ServerInfo

internal class ServerProbe(private val server: ServerInfo) {
    suspend operator fun invoke() {
        // Closed in finally on success or failure.
        val sm = SelectorManager(Dispatchers.IO)
        try {
            val socket = aSocket(sm).tcp()
                .connect(server.address, server.resolvedTcpPort()) { socketTimeout = 3_000 }
            socket.close()
        } finally { sm.close() }
    }
}

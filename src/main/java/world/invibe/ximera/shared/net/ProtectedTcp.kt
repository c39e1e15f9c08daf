/*
 * Connects a Ktor TCP socket with keep-alive and no-delay, then wraps its channels and close
 * action.
 */
package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.connection

internal suspend fun connectKtorTcp(
    selector: SelectorManager,
    host: String,
    port: Int,
    onPrepare: ((Any) -> Unit)?
): ProtectedTcpConnection {
    val socket = aSocket(selector).tcp().connect(host, port) {
        keepAlive = true
        noDelay = true
    }
    // The hook receives the connected socket as Any, before its channels are opened.
    onPrepare?.invoke(socket)
    val connection = socket.connection()
    return ProtectedTcpConnection(connection.input, connection.output) {
        socket.close()
    }
}

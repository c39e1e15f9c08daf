/*
 * Opens a plain TCP connection that ping timing uses.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket

internal suspend fun measurePingSocket(
    selectorManager: SelectorManager,
    host: String,
    port: Int,
): Socket = aSocket(selectorManager).tcp().connect(host, port) {
    // Disables Nagle's algorithm so small writes go out immediately.
    noDelay = true
}

/*
 * Runs until the data-plane receive loop returns, feeding each inbound frame to the system TUN or
 * the SOCKS5 server; systemTun is read again for every frame, so a TUN attached or removed
 * mid-loop affects the next frame.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.Socks5Server

internal suspend fun receiveDataPlane(
    client: XimeraClient,
    socks5: Socks5Server,
    dpClient: DataPlaneClient,
) {
    dpClient.receiveLoop { connId, data ->
        // connId 0 уходит прямо в TUN; прочие — сначала в L4-обработку TUN, иначе в SOCKS5
        when (connId) {
            0 -> {
                val tun = client.systemTun
                // With no TUN attached, id-0 frames are dropped.
                if (tun != null) tun.injectInbound(data) else Unit
            }
            else -> {
                val tun = client.systemTun
                val handled = if (tun != null) tun.onL4Inbound(connId, data) else false
                if (!handled) socks5.dispatchInbound(connId, data)
            }
        }
    }
}

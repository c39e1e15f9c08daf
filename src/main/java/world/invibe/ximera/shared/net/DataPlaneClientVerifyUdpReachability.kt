package world.invibe.ximera.shared.net

import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Sends one encrypted probe datagram to the server and waits up to
 * 8 seconds for any reply, logging its size when it arrives.
 */
internal suspend fun DataPlaneClient.verifyUdpReachabilityProbe(
    socket: BoundDatagramSocket,
    encrypted: ByteArray,
) {
    // If no reply arrives within 8 seconds, this throws TimeoutCancellationException to the caller
    // and cancels the pending receive.
    withTimeout(8_000) {
        // Start listening before sending so the reply can't be missed.
        val receiveDeferred = async { socket.receive() }
        socket.send(
            Datagram(ByteReadPacket(encrypted), serverAddress),
        )
        val reply = receiveDeferred.await()
        // readBytes consumes the packet, so its contents are read only once.
        val bytes = reply.packet.readBytes()
        ConnectionLog.i(
            "UDP probe OK (${bytes.size} bytes)",
        )
    }
}

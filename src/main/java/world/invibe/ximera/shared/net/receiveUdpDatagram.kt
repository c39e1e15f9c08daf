/*
 * Suspends until the bound UDP socket receives one datagram, then returns it.
 */
package world.invibe.ximera.shared.net

import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram

internal suspend fun receiveUdpDatagram(socket: BoundDatagramSocket): Datagram =
    socket.receive()

/*
 * Bundles a connection's read and write channels with the action that closes it.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

class ProtectedTcpConnection(
    val input: ByteReadChannel,
    val output: ByteWriteChannel,
    val close: () -> Unit
)

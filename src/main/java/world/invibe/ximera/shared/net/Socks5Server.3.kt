package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeShort

class Socks5Server {

    enum class ProxyProtocol {
        SOCKS5,
        SOCKS4,
        HTTP_CONNECT
    }

    // Writes the success reply for the given proxy protocol and flushes the channel.
    private suspend fun sendSuccessResponse(
        output: ByteWriteChannel,
        protocol: ProxyProtocol,
        portBytes: ByteArray,
        ipBytes: ByteArray
    ) {
        when (protocol) {
            ProxyProtocol.SOCKS5 -> {
                output.writeByte(0x05)
                output.writeByte(0x00)
                output.writeByte(0x00)
                // Address type 1 means IPv4, so exactly four address bytes follow.
                output.writeByte(0x01)
                output.writeFully(ByteArray(4)) // bound address 0.0.0.0
                output.writeShort(0)
            }
            ProxyProtocol.SOCKS4 -> {
                // A SOCKS4 reply starts with version byte 0, not 4.
                output.writeByte(0x00)
                output.writeByte(0x5A) // Success (0x5A = 90)
                // SOCKS4 puts the two-byte port before the four-byte address, the reverse of
                // SOCKS5.
                output.writeFully(portBytes)
                output.writeFully(ipBytes)
            }
            ProxyProtocol.HTTP_CONNECT -> {
                val resp = "HTTP/1.1 200 Connection Established\r\n\r\n".encodeToByteArray()
                output.writeFully(resp)
            }
        }
        // Without this flush the reply can stay buffered while the client waits.
        output.flush()
    }
}

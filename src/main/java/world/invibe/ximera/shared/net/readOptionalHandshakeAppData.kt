/*
 * Reads one TLS-style record and returns its payload only if it is an application-data record that
 * the client's crypto can decrypt. Any other record type returns null, and that record's body
 * stays unread in the channel.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

internal suspend fun DataPlaneClient.readOptionalHandshakeAppData(readChannel: ByteReadChannel): ByteArray? {
    val header = ByteArray(5)
    readChannel.readFully(header)
    if (header[0] != TlsWire.RECORD_APP_DATA.toByte()) return null
    // Bytes 3 and 4 hold the big-endian payload length, so 0x01, 0x00 gives 256.
    val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
    val payload = ByteArray(length)
    if (length > 0) readChannel.readFully(payload)
    // The record is only handed back when it decrypts successfully.
    val decrypted = try {
        crypto.decryptPacket(payload)
    } catch (_: Throwable) {
        null
    }
    // The still-encrypted payload is returned, not the decrypted bytes.
    return if (decrypted != null) payload else null
}

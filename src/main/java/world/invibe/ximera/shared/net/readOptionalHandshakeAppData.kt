package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

internal suspend fun DataPlaneClient.readOptionalHandshakeAppData(readChannel: ByteReadChannel): ByteArray? {
    val rec = ByteArray(5)
    readChannel.readFully(rec)
    // The 5-byte header is consumed even when the type is not 0x17, so it cannot be read again.
    if (rec[0] != 0x17.toByte()) return null
    // The length is big-endian 16-bit, 0..65535; bytes 0x01 0x00 give 256.
    val ln = ((rec[3].toInt() and 0xFF) shl 8) or (rec[4].toInt() and 0xFF)
    val payload = ByteArray(ln)
    if (ln > 0) readChannel.readFully(payload)
    // The record is only handed back when it decrypts successfully.
    val decrypted = try {
        crypto.decryptPacket(payload)
    } catch (_: Throwable) {
        null
    }
    return if (decrypted != null) payload else null
}

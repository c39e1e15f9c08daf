/*
 * Reads one 5-byte record header and expects application data there. On a match, it reads and
 * discards the payload and returns true. Any other type logs a warning and returns false without
 * consuming that record's body.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

import world.invibe.ximera.shared.viewmodel.ConnectionLog

internal suspend fun readOptionalServerFinished(readChannel: ByteReadChannel): Boolean {
    val header = ByteArray(5)
    readChannel.readFully(header)
    if (header[0] != TlsWire.RECORD_APP_DATA.toByte()) {
        ConnectionLog.w("Expected dummy Finished (0x17), got ${header[0].toInt() and 0xFF}")
        return false
    }
    // Bytes 3 and 4 hold the big-endian length, so 0x00, 0x30 gives 48.
    val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
    if (length > 0) {
        val payload = ByteArray(length)
        readChannel.readFully(payload)
    }
    return true
}

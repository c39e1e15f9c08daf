/*
 * Reads one 5-byte record header and checks that it is a change-cipher-spec record. If so, it
 * reads and discards that record's payload and returns true. Any other record type logs a warning
 * and returns false, and that record's body stays unread.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

import world.invibe.ximera.shared.viewmodel.ConnectionLog

internal suspend fun readOptionalServerCcs(readChannel: ByteReadChannel): Boolean {
    val ccsHeader = ByteArray(5)
    readChannel.readFully(ccsHeader)
    if (ccsHeader[0] != TlsWire.RECORD_CCS.toByte()) {
        ConnectionLog.w("Expected CCS (0x14) after ServerHello, got ${ccsHeader[0].toInt() and 0xFF}")
        return false
    }
    // A zero length skips the body read.
    val ccsLen = ((ccsHeader[3].toInt() and 0xFF) shl 8) or (ccsHeader[4].toInt() and 0xFF)
    if (ccsLen > 0) {
        val ccsPayload = ByteArray(ccsLen)
        readChannel.readFully(ccsPayload)
    }
    return true
}

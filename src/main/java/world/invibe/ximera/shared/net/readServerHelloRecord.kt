/*
 * Reads the server's first record after the hello, logs a header hint with the elapsed time and
 * SNI, and returns the handshake record's payload. A record of any other type throws, and the
 * message names alert and application-data records specifically.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.viewmodel.ConnectionLog

internal suspend fun DataPlaneClient.readServerHelloRecord(
    readChannel: ByteReadChannel,
    helloStartedAt: Long,
    resolvedSni: String,
): ByteArray {
    val recordHeader = ByteArray(5)
    readChannel.readFully(recordHeader)
    // The time covers only the wait for the header, since the body is read afterwards.
    val readTimeMs = getNowMillis() - helloStartedAt
    val respType = recordHeader[0].toInt() and 0xFF
    val respLen = ((recordHeader[3].toInt() and 0xFF) shl 8) or (recordHeader[4].toInt() and 0xFF)
    ConnectionLog.i(
        "ServerHello first record ${tlsRecordHint(recordHeader)} in ${readTimeMs}ms SNI=$resolvedSni",
    )
    if (respType != TlsWire.RECORD_HANDSHAKE) {
        val hint = when (respType) {
            TlsWire.RECORD_ALERT -> "TLS alert (server rejected handshake \u2014 wrong SNI, missing session, or ticket invalid)"
            TlsWire.RECORD_APP_DATA -> "TLS application data (unexpected before ServerHello)"
            else -> "unexpected record type"
        }
        throw Exception(
            "Invalid server handshake response record type: $respType ($hint)",
        )
    }
    // The length comes from two header bytes, so the payload never exceeds 65535 bytes.
    val payload = ByteArray(respLen)
    readChannel.readFully(payload)
    return payload
}

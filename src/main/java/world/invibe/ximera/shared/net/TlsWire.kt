package world.invibe.ximera.shared.net

import kotlin.random.Random

/**
 * TLS record framing used by the stealth data plane. Only the shapes of TLS records are built
 * here; nothing is negotiated. A record is type(1) ‖ version 03 03 ‖ length(2, BE) ‖ payload.
 */
object TlsWire {
    const val RECORD_CCS = 0x14
    const val RECORD_ALERT = 0x15
    const val RECORD_HANDSHAKE = 0x16
    const val RECORD_APP_DATA = 0x17

    const val HANDSHAKE_CLIENT_HELLO = 0x01
    const val HANDSHAKE_SERVER_HELLO = 0x02

    /** Offset of legacy_session_id_length in a ClientHello or ServerHello handshake message. */
    const val HELLO_SESSION_ID_OFFSET = 4 + 2 + 32

    /** One record of [type] around [payload]; the 16-bit length bounds it to 65535 bytes. */
    private fun buildRecord(type: Int, payload: ByteArray, version: Int = 0x0303): ByteArray {
        require(payload.size <= 0xFFFF) { "TLS record too large: ${payload.size}" }
        val out = ByteArray(5 + payload.size)
        out[0] = type.toByte()
        out[1] = (version shr 8).toByte()
        out[2] = version.toByte()
        out[3] = (payload.size shr 8).toByte()
        out[4] = payload.size.toByte()
        payload.copyInto(out, 5)
        return out
    }

    /** An application-data (0x17) record carrying [payload]. */
    fun buildTlsAppDataRecord(payload: ByteArray): ByteArray = buildRecord(RECORD_APP_DATA, payload)

    /** Payload length from a 5-byte record header. */
    fun recordLength(header: ByteArray): Int =
        ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)

    /** A handshake message: type(1) ‖ length(3, BE) ‖ body. */
    fun handshakeMessage(type: Int, body: ByteArray): ByteArray =
        byteArrayOf(type.toByte(), (body.size shr 16).toByte(), (body.size shr 8).toByte(), body.size.toByte()) + body

    /** legacy_session_id of a ClientHello or ServerHello handshake message, or null when it is cut short. */
    fun helloSessionId(message: ByteArray): ByteArray? {
        if (message.size <= HELLO_SESSION_ID_OFFSET) return null
        val len = message[HELLO_SESSION_ID_OFFSET].toInt() and 0xFF
        val start = HELLO_SESSION_ID_OFFSET + 1
        if (message.size < start + len) return null
        return message.copyOfRange(start, start + len)
    }

    /**
     * A TLS 1.3-shaped ClientHello record for [sni] with [sessionId] as legacy_session_id:
     * random, the three TLS 1.3 suites, and the extensions server_name, supported_groups (x25519),
     * signature_algorithms, supported_versions (1.3) and a random x25519 key_share.
     */
    fun buildClientHello(sni: String, sessionId: ByteArray): ByteArray {
        val name = sni.encodeToByteArray()
        val serverName = u16(name.size + 3) + byteArrayOf(0) + u16(name.size) + name
        val extensions =
            extension(0x0000, serverName) +
                extension(0x000a, u16(2) + u16(0x001d)) +
                extension(0x000d, u16(6) + u16(0x0403) + u16(0x0804) + u16(0x0401)) +
                extension(0x002b, byteArrayOf(2, 3, 4)) +
                extension(0x0033, u16(36) + u16(0x001d) + u16(32) + Random.nextBytes(32))
        val body = u16(0x0303) + Random.nextBytes(32) +
            byteArrayOf(sessionId.size.toByte()) + sessionId +
            u16(6) + u16(0x1301) + u16(0x1302) + u16(0x1303) +
            byteArrayOf(1, 0) +
            u16(extensions.size) + extensions
        // The record layer of a first ClientHello says TLS 1.0, as browsers send it.
        return buildRecord(RECORD_HANDSHAKE, handshakeMessage(HANDSHAKE_CLIENT_HELLO, body), version = 0x0301)
    }

    private fun extension(type: Int, data: ByteArray): ByteArray = u16(type) + u16(data.size) + data

    private fun u16(v: Int): ByteArray = byteArrayOf((v shr 8).toByte(), v.toByte())
}

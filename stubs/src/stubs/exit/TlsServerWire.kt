/*
 * The server side of the stealth data plane's TLS-looking handshake, for the replacement exit
 * (ExitServer): the records only a server sends. The client's framing stays in TlsWire.
 */
package stubs.exit

import kotlin.random.Random
import world.invibe.ximera.shared.net.TlsWire

object TlsServerWire {
    /** One record of [type] around [payload], framed as TlsWire frames the client's records. */
    fun buildRecord(type: Int, payload: ByteArray): ByteArray =
        TlsWire.buildTlsAppDataRecord(payload).also { it[0] = type.toByte() }

    /**
     * A TLS 1.3-shaped ServerHello record echoing [sessionId], with TLS_AES_128_GCM_SHA256,
     * supported_versions (1.3) and a random x25519 key_share.
     */
    fun buildServerHello(sessionId: ByteArray): ByteArray {
        val extensions =
            extension(0x002b, u16(0x0304)) +
                extension(0x0033, u16(0x001d) + u16(32) + Random.nextBytes(32))
        val body = u16(0x0303) + Random.nextBytes(32) +
            byteArrayOf(sessionId.size.toByte()) + sessionId +
            u16(0x1301) + byteArrayOf(0) +
            u16(extensions.size) + extensions
        return buildRecord(TlsWire.RECORD_HANDSHAKE, TlsWire.handshakeMessage(TlsWire.HANDSHAKE_SERVER_HELLO, body))
    }

    private fun extension(type: Int, data: ByteArray): ByteArray = u16(type) + u16(data.size) + data

    private fun u16(v: Int): ByteArray = byteArrayOf((v shr 8).toByte(), v.toByte())
}

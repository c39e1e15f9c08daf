/*
 * Builds the byte layouts sent during handshake authentication: a fixed 32-byte bind identity
 * holding a version, connection id, MAC and padding, a version-prefixed ticket identity, a
 * length-prefixed ticket frame, and a ticket wrapped in one TLS application-data record.
 * bindMacInput joins the label with the big-endian connection id.
 */
package world.invibe.ximera.shared.protocol

import world.invibe.ximera.shared.net.TlsWire

object HandshakeAuth {
    const val PSK_BIND_VERSION: Byte = 1
    const val PSK_TICKET_VERSION: Byte = 2
    const val PSK_BIND_MAC_LEN = 16
    const val PSK_BIND_PAD_LEN = 11
    const val PSK_BIND_IDENTITY_LEN = 32  // 1 + 4 + 16 + 11

    val BIND_LABEL = "ximera-psk-v1".encodeToByteArray()

    fun bindMacInput(connId: Int): ByteArray {
        val conn = ByteArray(4)
        // Big-endian order, so 0x01020304 appends bytes 01 02 03 04 after the label.
        conn[0] = (connId shr 24).toByte()
        conn[1] = (connId shr 16).toByte()
        conn[2] = (connId shr 8).toByte()
        conn[3] = connId.toByte()
        return BIND_LABEL + conn
    }

    fun encodeBindIdentity(connId: Int, mac: ByteArray, pad: ByteArray): ByteArray {
        require(mac.size >= PSK_BIND_MAC_LEN)
        require(pad.size >= PSK_BIND_PAD_LEN)
        val out = ByteArray(PSK_BIND_IDENTITY_LEN)
        out[0] = PSK_BIND_VERSION
        out[1] = (connId shr 24).toByte()
        out[2] = (connId shr 16).toByte()
        out[3] = (connId shr 8).toByte()
        out[4] = connId.toByte()
        // Layout is version at 0, id at 1 to 4, MAC at 5 to 20 and pad at 21 to 31. Longer MAC or
        // pad arrays are cut to their first 16 and 11 bytes.
        mac.copyInto(out, 5, 0, PSK_BIND_MAC_LEN)
        pad.copyInto(out, 5 + PSK_BIND_MAC_LEN, 0, PSK_BIND_PAD_LEN)
        return out
    }

    fun encodeTicketIdentity(ticket: String): ByteArray {
        val raw = ticket.encodeToByteArray()
        val out = ByteArray(1)
        out[0] = PSK_TICKET_VERSION
        return out + raw
    }

    fun identityForHandshake(
        connId: Int,
        mac: ByteArray,
        pad: ByteArray,
        ticket: String?,
    ): ByteArray = encodeBindIdentity(connId, mac, pad)

    fun encodeTicketFrame(ticket: String): ByteArray {
        val raw = ticket.encodeToByteArray()
        // Empty tickets are rejected. The 8191 cap keeps the high length byte at or below 0x1F.
        require(raw.isNotEmpty() && raw.size <= 8191) {
            "Ticket too large for data-plane handshake"
        }
        val out = ByteArray(2)
        // Two-byte big-endian length prefix, so a 300-byte ticket starts 01 2C.
        out[0] = (raw.size shr 8).toByte()
        out[1] = raw.size.toByte()
        return out + raw
    }

    fun wrapTicketEarlyData(ticket: String): ByteArray {
        val payload = ticket.encodeToByteArray()
        // 16384 bytes is the largest plaintext one TLS record may carry.
        require(payload.size <= 16 * 1024) {
            "Ticket too large for TLS record"
        }
        return TlsWire.buildTlsAppDataRecord(payload)
    }
}

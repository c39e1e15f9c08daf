package world.invibe.ximera.shared.net.tun

/**
 * Recomputes the IPv4 header checksum and the TCP/UDP checksum of an unfragmented
 * packet, trimming it to its declared total length. Non-IPv4 packets pass through
 * unchanged.
 */
object Ipv4Checksums {
    fun fix(packet: ByteArray): ByteArray {
        if (packet.size < 20) return packet
        if ((packet[0].toInt() shr 4) and 0x0F != 4) return packet
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || packet.size < ihl) return packet
        val declaredLen = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        // A declared length of 0, or one beyond the buffer, falls back to the buffer size. A
        // 60-byte buffer declaring 52 is trimmed to 52 bytes.
        val totalLen = if (declaredLen in 1..packet.size) declaredLen else packet.size
        if (totalLen < ihl) return packet
        // Rewriting paths always work on a copy. The early returns hand back the input array
        // itself.
        val out = if (totalLen == packet.size) packet.copyOf() else packet.copyOf(totalLen)
        out[2] = (totalLen shr 8).toByte()
        out[3] = totalLen.toByte()
        writeIpv4HeaderChecksum(out, ihl)
        // A fragment (MF set or a fragment offset) keeps its wire transport checksum: that covers
        // the whole datagram, and only the first fragment holds the transport header.
        if ((((out[6].toInt() and 0x3F) shl 8) or (out[7].toInt() and 0xFF)) != 0) return out
        when (out[9].toInt() and 0xFF) {
            6 -> writeTransportChecksum(out, ihl, protocol = 6)
            17 -> writeTransportChecksum(out, ihl, protocol = 17)
            else -> Unit // other protocols keep their wire checksum
        }
        return out
    }

    internal fun writeIpv4HeaderChecksum(packet: ByteArray, ihl: Int) {
        packet[10] = 0
        packet[11] = 0
        val sum = IcmpPackets.internetChecksum(packet, 0, ihl)
        packet[10] = (sum shr 8).toByte()
        packet[11] = sum.toByte()
    }

    /** TCP/UDP checksum with the IPv4 pseudo-header. UDP checksum 0 means
     * "none" for IPv4, so a computed zero becomes 0xFFFF. */
    private fun writeTransportChecksum(packet: ByteArray, ihl: Int, protocol: Int) {
        val tlen = packet.size - ihl
        val csumOff = when (protocol) {
            // Truncated transport headers are left untouched. The TCP checksum sits at offset 16
            // and the UDP checksum at offset 6.
            6 -> { if (tlen < 20) return; ihl + 16 }
            17 -> { if (tlen < 8) return; ihl + 6 }
            else -> return
        }
        if (packet.size < csumOff + 2) return
        packet[csumOff] = 0
        packet[csumOff + 1] = 0
        var sum = 0
        // Pseudo-header: source (12..15) + destination (16..19).
        var i = 12
        while (i < 20) {
            sum += ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
            i += 2
        }
        sum += protocol
        // tlen runs from the header to the end of the trimmed packet, so it depends on the trim
        // above.
        sum += tlen
        i = ihl
        val end = packet.size
        while (i < end - 1) {
            sum += ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < end) sum += (packet[i].toInt() and 0xFF) shl 8
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        var csum = sum.inv() and 0xFFFF
        // This also applies to TCP. 0 and 0xFFFF are the same value in ones' complement.
        if (csum == 0) csum = 0xFFFF
        packet[csumOff] = (csum shr 8).toByte()
        packet[csumOff + 1] = csum.toByte()
    }
}

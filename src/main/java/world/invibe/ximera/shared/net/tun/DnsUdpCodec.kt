/*
 * Handles IPv4/UDP packets that carry DNS on the TUN side. isUdpDnsQuery picks out IPv4 UDP
 * queries to port 53, and dnsPayload strips the IP and UDP headers using the IHL, so header
 * options are skipped. buildUdpReply wraps a DNS message in a packet sent back to the querier. It
 * reuses the query's IP header and patches the length, TTL, addresses and ports before passing the
 * packet to Ipv4Checksums.fix.
 */
package world.invibe.ximera.shared.net.tun

/** IPv4/UDP/DNS framing helpers for TUN-side DNS handling. */
object DnsUdpCodec {
    fun isUdpDnsQuery(packet: ByteArray): Boolean {
        if (packet.size < 28) return false
        if (packet[0].toInt().ushr(4) and 0x0F != 4) return false
        val ihl = (packet[0].toInt() and 0x0F) * 4
        // Needs the 8-byte UDP header plus the 4 DNS bytes holding ID and flags, so the flags read
        // at ihl+10 stays in bounds.
        if (ihl < 20 || packet.size < ihl + 8 + 4) return false
        // Byte 9 is the IP protocol field; 17 means UDP.
        if (packet[9].toInt() and 0xFF != 17) return false
        val dstPort = u16(packet, ihl + 2)
        if (dstPort != 53) return false
        // QR=0 means query.
        val flags = u16(packet, ihl + 8 + 2)
        // The top bit of the DNS flags is QR, so any response packet is rejected.
        return flags and 0x8000 == 0
    }

    fun dnsPayload(packet: ByteArray): ByteArray? {
        if (packet.size < 28 || packet[0].toInt().ushr(4) and 0x0F != 4) return null
        val ihl = (packet[0].toInt() and 0x0F) * 4
        // The payload runs to the end of the array and ignores the UDP length field.
        if (ihl < 20 || packet.size < ihl + 8) return null
        return packet.copyOfRange(ihl + 8, packet.size)
    }

    /**
     * Build an IPv4 UDP DNS reply reversing [query]'s addresses/ports.
     */
    fun buildUdpReply(query: ByteArray, dnsMessage: ByteArray): ByteArray? {
        if (dnsMessage.isEmpty() || query.size < 28) return null
        if (query[0].toInt().ushr(4) and 0x0F != 4) return null
        val ihl = (query[0].toInt() and 0x0F) * 4
        if (ihl < 20 || query.size < ihl + 8) return null
        val srcPort = u16(query, ihl + 0)
        val dstPort = u16(query, ihl + 2)
        val udpLen = 8 + dnsMessage.size
        val totalLen = ihl + udpLen
        // IPv4 total length is 16 bits: a 20-byte header plus 8 bytes of UDP plus 65508 bytes of
        // DNS gives 65536, which returns null.
        if (totalLen > 65535) return null

        val out = ByteArray(totalLen)
        // Copying the whole query header keeps the version, IHL, options, ID and protocol byte.
        query.copyInto(out, destinationOffset = 0, startIndex = 0, endIndex = ihl)
        // Total length
        out[2] = (totalLen ushr 8).toByte(); out[3] = totalLen.toByte()
        // TTL
        out[8] = 64
        // Swap src/dst IPv4.
        query.copyInto(out, destinationOffset = 12, startIndex = 16, endIndex = 20)
        query.copyInto(out, destinationOffset = 16, startIndex = 12, endIndex = 16)

        var off = ihl
        // Swap ports.
        out[off] = (dstPort ushr 8).toByte(); out[off + 1] = dstPort.toByte()
        out[off + 2] = (srcPort ushr 8).toByte(); out[off + 3] = srcPort.toByte()
        // UDP length counts the 8-byte header plus the DNS message; the UDP checksum bytes 6-7
        // stay zero from the fresh array.
        out[off + 4] = (udpLen ushr 8).toByte(); out[off + 5] = udpLen.toByte()
        dnsMessage.copyInto(out, destinationOffset = off + 8)
        // The finished buffer goes through Ipv4Checksums.fix, and that result is what gets
        // returned.
        return Ipv4Checksums.fix(out)
    }

    private fun u16(packet: ByteArray, off: Int): Int =
        ((packet[off].toInt() and 0xFF) shl 8) or (packet[off + 1].toInt() and 0xFF)
}

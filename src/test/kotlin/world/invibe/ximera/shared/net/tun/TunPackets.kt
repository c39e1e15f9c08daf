package world.invibe.ximera.shared.net.tun

/** IPv4 packets for the TUN tests: 10.7.0.2 (the TUN address) talking to [dst]. */
internal object TunPackets {
    fun ipv4(proto: Int, dst: String, l4: ByteArray, ttl: Int = 64): ByteArray {
        val out = ByteArray(20 + l4.size)
        // Version 4 with a header length of five 32-bit words; identification, flags and fragment
        // offset stay zero.
        out[0] = 0x45
        // Total length, big-endian, counts header plus transport bytes: a UDP packet with 20
        // payload bytes gives 20 + 8 + 20 = 48.
        out[2] = (out.size ushr 8).toByte(); out[3] = out.size.toByte()
        out[8] = ttl.toByte()
        out[9] = proto.toByte()
        byteArrayOf(10, 7, 0, 2).copyInto(out, 12)
        // Each dotted part goes into bytes 16 to 19; values above 127 become negative bytes with
        // the same bit pattern.
        dst.split('.').forEachIndexed { i, s -> out[16 + i] = s.toInt().toByte() }
        l4.copyInto(out, 20)
        return Ipv4Checksums.fix(out)
    }

    fun udp(dst: String, sport: Int, dport: Int, payload: ByteArray): ByteArray {
        val l4 = ByteArray(8 + payload.size)
        // The UDP length counts the 8-byte header plus payload; the checksum bytes stay zero for
        // fix to fill.
        port(l4, 0, sport); port(l4, 2, dport); port(l4, 4, l4.size)
        payload.copyInto(l4, 8)
        return ipv4(17, dst, l4)
    }

    fun tcp(dst: String, sport: Int, dport: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val l4 = ByteArray(20 + payload.size)
        port(l4, 0, sport); port(l4, 2, dport)
        for (i in 0..3) {
            // Writes seq and ack big-endian, taking only the low 32 bits of each Long.
            l4[4 + i] = (seq ushr (24 - 8 * i)).toByte()
            l4[8 + i] = (ack ushr (24 - 8 * i)).toByte()
        }
        // Data offset of five words puts the payload at byte 20; the window is 0xFFFF and the
        // checksum is left to fix.
        l4[12] = 0x50
        l4[13] = flags.toByte()
        l4[14] = 0xFF.toByte(); l4[15] = 0xFF.toByte()
        payload.copyInto(l4, 20)
        return ipv4(6, dst, l4)
    }

    /** A DNS query for example.com with id 0x1234 and the given type. */
    fun dnsQuery(qtype: Int): ByteArray =
        byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) +
            byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() +
            byteArrayOf(0, 0, qtype.toByte(), 0, 1)

    fun u16(p: ByteArray, off: Int): Int = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)

    private fun port(b: ByteArray, off: Int, v: Int) {
        b[off] = (v ushr 8).toByte(); b[off + 1] = v.toByte()
    }
}

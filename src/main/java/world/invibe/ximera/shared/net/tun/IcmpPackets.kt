/*
 * Builds an ICMP or ICMPv6 "destination unreachable" reply from a raw IP packet. It reads the
 * version nibble and hands the packet to a per-version builder. Each builder allocates a fresh
 * packet, swaps the original source and destination addresses, and sets the type and the code
 * chosen by [Kind]. It then quotes leading bytes of the original packet and writes checksums last,
 * once every covered byte is in place. Input that is too short or has an unknown version yields
 * null.
 */
package world.invibe.ximera.shared.net.tun

import kotlin.math.min

/**
 * Builds ICMP "unreachable" replies to IPv4 and IPv6 packets.
 */
object IcmpPackets {
    enum class Kind {
        /** IPv4 port-unreachable/type3 code3, IPv6 port-unreachable/type1 code4. */
        PortUnreachable,
        /** IPv4 communication-administratively-prohibited/type3 code13,
         * IPv6 administratively-prohibited/type1 code1. */
        AdministrativelyProhibited,
    }

    /** Build an ICMP unreachable reply for [original] (IPv4 or IPv6 packet). */
    fun unreachable(original: ByteArray, kind: Kind): ByteArray? {
        if (original.isEmpty()) return null
        // The high nibble of byte 0 is the IP version. For example, 0x45 gives 4 and 0x60 gives 6.
        return when ((original[0].toInt() shr 4) and 0x0F) {
            4 -> ipv4Unreachable(original, kind)
            6 -> ipv6Unreachable(original, kind)
            else -> null
        }
    }

    private fun ipv4Unreachable(original: ByteArray, kind: Kind): ByteArray? {
        if (original.size < 20) return null
        // The IHL is the low nibble counted in 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
        val ihl = (original[0].toInt() and 0x0F) * 4
        if (ihl < 20 || original.size < ihl) return null
        // Quotes the original IP header plus 8 bytes of its payload. For a 100-byte packet with
        // IHL 20, quoteLen = 28, icmpLen = 36 and total = 56. A shorter packet is quoted whole.
        val quoteLen = min(original.size, ihl + 8)
        val icmpLen = 8 + quoteLen
        val total = 20 + icmpLen
        val out = ByteArray(total)

        // IPv4 header
        out[0] = 0x45.toByte()
        // The total length is big-endian. Identification, flags and fragment offset stay zero.
        out[2] = (total shr 8).toByte()
        out[3] = total.toByte()
        out[8] = 64
        out[9] = 1 // ICMP
        // Source = destination of the offending packet; destination = source.
        original.copyInto(out, destinationOffset = 12, startIndex = 16, endIndex = 20)
        original.copyInto(out, destinationOffset = 16, startIndex = 12, endIndex = 16)

        val icmpOff = 20
        out[icmpOff] = 3 // type unreachable
        out[icmpOff + 1] = when (kind) {
            Kind.PortUnreachable -> 3
            Kind.AdministrativelyProhibited -> 13
        }
        // The quote starts after the 8-byte ICMP header: type, code, checksum and four zero bytes.
        original.copyInto(out, icmpOff + 8, startIndex = 0, endIndex = quoteLen)
        // The IPv4 ICMP checksum covers only the ICMP header and quote, with no pseudo-header. The
        // IP header checksum covers bytes 0..19 alone.
        writeChecksum(out, icmpOff, icmpLen, icmpOff + 2)
        writeChecksum(out, 0, 20, 10)
        return out
    }

    private fun ipv6Unreachable(original: ByteArray, kind: Kind): ByteArray? {
        if (original.size < 40) return null
        // This cap keeps the reply at 40 + 8 + 1232 = 1280 bytes, the IPv6 minimum MTU.
        val maxQuote = 1232
        val quoteLen = min(original.size, maxQuote)
        val payloadLen = 8 + quoteLen
        val out = ByteArray(40 + payloadLen)

        // IPv6 header
        out[0] = 0x60.toByte()
        // The payload length excludes the 40-byte fixed header. Traffic class and flow label stay
        // zero.
        out[4] = (payloadLen shr 8).toByte()
        out[5] = payloadLen.toByte()
        out[6] = 58 // ICMPv6
        out[7] = 64
        // Source = offending destination; destination = offending source.
        original.copyInto(out, destinationOffset = 8, startIndex = 24, endIndex = 40)
        original.copyInto(out, destinationOffset = 24, startIndex = 8, endIndex = 24)

        val icmpOff = 40
        out[icmpOff] = 1 // destination unreachable
        out[icmpOff + 1] = when (kind) {
            Kind.PortUnreachable -> 4
            Kind.AdministrativelyProhibited -> 1
        }
        original.copyInto(out, icmpOff + 8, startIndex = 0, endIndex = quoteLen)
        // The ICMPv6 checksum covers a pseudo-header built from the addresses, so they must be
        // copied before this call.
        writeIcmpv6Checksum(out, payloadLen)
        return out
    }

    /**
     * Zeroes the field first so that stale bytes do not enter the sum it covers.
     */
    private fun writeChecksum(buf: ByteArray, offset: Int, length: Int, checksumAt: Int) {
        buf[checksumAt] = 0
        buf[checksumAt + 1] = 0
        val sum = internetChecksum(buf, offset, length)
        buf[checksumAt] = (sum shr 8).toByte()
        buf[checksumAt + 1] = sum.toByte()
    }

    /**
     * Offsets 42/43 are icmpOff + 2 behind the 40-byte header. The sum adds source and destination
     * (bytes 8..39), the length and next-header 58, then the payload, padding an odd last byte
     * with zero.
     */
    private fun writeIcmpv6Checksum(ipv6: ByteArray, payloadLen: Int) {
        ipv6[42] = 0
        ipv6[43] = 0
        var sum = 0
        var i = 8
        while (i < 40) {
            sum += ((ipv6[i].toInt() and 0xFF) shl 8) or (ipv6[i + 1].toInt() and 0xFF)
            i += 2
        }
        sum += payloadLen
        sum += 58
        val end = 40 + payloadLen
        i = 40
        while (i < end) {
            val hi = ipv6[i].toInt() and 0xFF
            val lo = if (i + 1 < end) ipv6[i + 1].toInt() and 0xFF else 0
            sum += (hi shl 8) or lo
            i += 2
        }
        // Folds carries back in. For example, 0x1ABCD becomes 0xABCD + 1 = 0xABCE.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        val cksum = sum.inv() and 0xFFFF
        ipv6[42] = (cksum shr 8).toByte()
        ipv6[43] = cksum.toByte()
    }

    /**
     * Returns the already-inverted one's-complement sum. An odd trailing byte counts as a high
     * byte.
     */
    internal fun internetChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        val end = offset + length
        while (i < end - 1) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < end) sum += (data[i].toInt() and 0xFF) shl 8
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv() and 0xFFFF
    }
}

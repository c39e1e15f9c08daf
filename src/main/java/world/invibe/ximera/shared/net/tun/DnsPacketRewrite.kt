package world.invibe.ximera.shared.net.tun

import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * DNS handling at the TUN boundary, before [DnsOverHttps] and after the data plane.
 *
 * Outbound, AAAA queries get a local NODATA reply ([DnsAaaaFilter.nodata]) and never leave: the
 * tunnel is IPv4-only. Every other query passes on unchanged to the session's stub, which
 * resolves it through [DnsOverHttps] and answers SERVFAIL when that fails; the query is noted as
 * pending so that an answer to it arriving from the tunnel instead is known.
 *
 * Inbound, a UDP/53 answer to a pending query loses its AAAA records ([DnsAaaaFilter.stripAaaa])
 * and gets fresh lengths and checksums.
 */
object DnsPacketRewrite {
    /**
     * @param packet what goes on toward the tunnel; empty means drop.
     * @param tunReply a packet to write back to the TUN, if any.
     * @param logLine diagnostic line, if any.
     */
    data class Outbound(
        val packet: ByteArray,
        val tunReply: ByteArray? = null,
        val logLine: String? = null,
    )

    /** [packet] is what the TUN receives; [logLine] is set when records were stripped. */
    data class Inbound(val packet: ByteArray, val logLine: String? = null)

    /** Pending queries kept at most; the oldest is forgotten first. */
    private const val MAX_PENDING = 512

    /** Local AAAA answers that get a log line. */
    private const val AAAA_LOG_LIMIT = 8

    /**
     * Keys are the client's address, port and the DNS id, as a reply carries them back (in
     * destination position). Guarded by itself.
     */
    private val pending = object : LinkedHashMap<String, Unit>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean =
            size > MAX_PENDING
    }

    @Volatile private var aaaaLogged = 0

    fun process(packet: ByteArray): Outbound {
        if (!DnsUdpCodec.isUdpDnsQuery(packet)) return Outbound(packet)
        val dns = DnsUdpCodec.dnsPayload(packet) ?: return Outbound(packet)
        if (DnsAaaaFilter.isAaaaQuery(dns)) {
            val nodata = DnsAaaaFilter.nodata(dns)
            val reply = DnsUdpCodec.buildUdpReply(packet, nodata) ?: return Outbound(ByteArray(0))
            val line = if (aaaaLogged < AAAA_LOG_LIMIT) {
                aaaaLogged++
                DnsStubLog.report(
                    udpQuery = packet,
                    dnsQuery = dns,
                    answer = nodata,
                    via = "local-AAAA-NODATA",
                    dohEnabled = VpnStateHolder.dohEnabled.value,
                ).line
            } else {
                null
            }
            return Outbound(ByteArray(0), tunReply = reply, logLine = line)
        }
        if (dns.size >= 2) {
            synchronized(pending) { pending[key(packet, source = true, dns)] = Unit }
        }
        return Outbound(packet)
    }

    fun rewriteInboundDnsResponse(packet: ByteArray): Inbound {
        if (packet.size < 28 || (packet[0].toInt() ushr 4) and 0x0F != 4) return Inbound(packet)
        if (packet[9].toInt() and 0xFF != 17) return Inbound(packet)
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || packet.size < ihl + 8 + 12) return Inbound(packet)
        if (u16(packet, ihl) != 53) return Inbound(packet)
        val dns = DnsUdpCodec.dnsPayload(packet) ?: return Inbound(packet)
        synchronized(pending) { pending.remove(key(packet, source = false, dns)) } ?: return Inbound(packet)
        val stripped = DnsAaaaFilter.stripAaaa(dns)
        if (stripped.size == dns.size) return Inbound(packet)
        val out = packet.copyOf(ihl + 8 + stripped.size)
        stripped.copyInto(out, ihl + 8)
        val udpLen = 8 + stripped.size
        out[2] = (out.size ushr 8).toByte(); out[3] = out.size.toByte()
        out[ihl + 4] = (udpLen ushr 8).toByte(); out[ihl + 5] = udpLen.toByte()
        return Inbound(
            Ipv4Checksums.fix(out),
            "DNS ${DnsStubLog.questionName(dns) ?: "?"} from tunnel: AAAA stripped (${dns.size}->${stripped.size}B)",
        )
    }

    /** Forgets the queries of an earlier session. */
    fun clearPendingRewrites() {
        synchronized(pending) { pending.clear() }
        aaaaLogged = 0
    }

    /**
     * The client's side of the exchange: the source of a query ([source]) or the destination of
     * its reply.
     */
    private fun key(packet: ByteArray, source: Boolean, dns: ByteArray): String {
        val ihl = (packet[0].toInt() and 0x0F) * 4
        val ip = if (source) 12 else 16
        val port = if (source) ihl else ihl + 2
        return "${u32(packet, ip)}:${u16(packet, port)}:${u16(dns, 0)}"
    }

    private fun u16(p: ByteArray, off: Int): Int = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)

    private fun u32(p: ByteArray, off: Int): Long = (u16(p, off).toLong() shl 16) or u16(p, off + 2).toLong()
}

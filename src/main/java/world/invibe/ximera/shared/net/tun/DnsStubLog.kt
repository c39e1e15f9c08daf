/*
 * Turns one tunnel DNS exchange into a single diagnostic log line and decides whether to print it.
 * logReply picks the answer packet, or a SERVFAIL built from the query when there is no lookup. It
 * then calls report, which parses the question name, type, rcode and up to six answer records,
 * flags the result as failed or spoofLikely and attaches a hint. shouldEmit caps output against a
 * count the caller keeps. The shown parsers check lengths before each read and fall back to "?" or
 * a shorter answer list on truncated input.
 */
package world.invibe.ximera.shared.net.tun

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Structured INFO/WARN lines for tunnel DNS policy. These describe what we asked
 * the tunnel resolver and what came back — not "local IPv6" and not TSPU spoofing.
 */
object DnsStubLog {
    data class Report(
        val line: String,
        val spoofLikely: Boolean,
        val failed: Boolean,
    )

    fun policyLine(dohEnabled: Boolean): String {
        val fallback = if (dohEnabled) "HTTPS:443 then TCP/53" else "TCP/53 then HTTPS:443"
        return "DNS policy: doh=${if (dohEnabled) "on" else "off"} A via $fallback; UDP/53 not forwarded; AAAA=local NODATA (not spoof)"
    }

    fun logPolicy(dohEnabled: Boolean) {
        ConnectionLog.i(policyLine(dohEnabled))
    }

    /** Returns true if a line was emitted (caller may count it). */
    fun logReply(
        udpQuery: ByteArray,
        dnsQuery: ByteArray,
        lookup: DnsOverHttps.Lookup?,
        dohEnabled: Boolean,
        alreadyLogged: Int,
    ): Boolean {
        // With no lookup, the answer is a SERVFAIL built from the query and via becomes "none", so
        // report marks the line as failed.
        val answer = lookup?.packet ?: DnsAaaaFilter.servfail(dnsQuery)
        val via = lookup?.via ?: "none"
        val report = report(
            udpQuery = udpQuery,
            dnsQuery = dnsQuery,
            answer = answer,
            via = via,
            dohEnabled = dohEnabled,
        )
        // The count belongs to the caller; a true return means the caller should increment it.
        if (!shouldEmit(report, alreadyLogged)) return false
        if (report.failed || report.spoofLikely) {
            ConnectionLog.w(report.line)
        } else {
            ConnectionLog.i(report.line)
        }
        return true
    }

    /**
     * Warnings (failed or spoofLikely) get a fixed cap of 32, while other lines get maxNormal, 16
     * by default. With alreadyLogged=20, a warning still prints but a normal line does not.
     */
    fun shouldEmit(report: Report, alreadyLogged: Int, maxNormal: Int = 16): Boolean =
        if (report.failed || report.spoofLikely) {
            alreadyLogged < 32
        } else {
            alreadyLogged < maxNormal
        }

    fun report(
        udpQuery: ByteArray,
        dnsQuery: ByteArray,
        answer: ByteArray,
        via: String,
        dohEnabled: Boolean,
    ): Report {
        val qname = questionName(dnsQuery) ?: "?"
        val qtype = DnsAaaaFilter.questionType(dnsQuery)
        // rcode is the low 4 bits of the flags word in bytes 2-3; a header shorter than 4 bytes
        // gives -1, which rcodeName prints as "rcode=-1".
        val rcode = if (answer.size >= 4) u16(answer, 2) and 0x0F else -1
        // This is the header ANCOUNT, which can exceed the number of entries in answers because
        // collectAnswers stops at six entries or at a malformed record.
        val an = if (answer.size >= 8) u16(answer, 6) else 0
        val answers = collectAnswers(answer)
        val asked = askedResolver(udpQuery)
        val doh = if (dohEnabled) "on" else "off"

        // A via starting with "local-AAAA" rules out both the spoof and the empty-A cases.
        val aaaaLocal = via.startsWith("local-AAAA")
        // SERVFAIL, or any via beginning with "none", counts as failure.
        val failed = rcode == 2 || via == "none" || via.startsWith("none")
        // Only the RFC1918, loopback and unspecified tags from ipv4Kind count here; link-local and
        // CGNAT answers do not.
        val privateHit = answers.any { it.contains("(RFC1918)") || it.contains("(loopback)") || it.contains("(unspecified)") }
        val spoofLikely = !aaaaLocal &&
            !failed &&
            privateHit &&
            looksLikePublicName(qname)

        val emptyA = qtype == 1 && rcode == 0 && an == 0 && !aaaaLocal
        // The first matching branch wins, so a SERVFAIL gets the failure hint even if it also
        // carries answers.
        val hint = when {
            aaaaLocal -> "IPv4-only TUN stub, not TSPU spoof"
            spoofLikely -> "private/loopback IP for public name — likely hijack/spoof, not our stub"
            failed -> "tunnel DNS failed (TCP/53 and DoH); sites will not load — not a rewrite"
            emptyA -> "empty A NODATA — browser has no IPv4 to connect"
            rcode == 3 -> "NXDOMAIN from tunnel resolver"
            answers.any { it.contains("(public)") } -> "tunnel resolver answer, not TSPU rewrite"
            else -> "see rcode/answers"
        }

        val ipPart = if (answers.isEmpty()) "answers=-" else answers.joinToString(",")
        return Report(
            line = "DNS ${typeName(qtype)} $qname asked=$asked doh=$doh via=$via rcode=${rcodeName(rcode)} an=$an $ipPart — $hint",
            spoofLikely = spoofLikely,
            failed = failed,
        )
    }

    /**
     * Reads the first question name from offset 12, right after the 12-byte header. It follows
     * compression pointers, and the 64-hop limit stops pointer loops. A zero first length gives
     * ".". It returns null on truncation, on the reserved 0x40/0x80 label bits, or after too many
     * hops.
     */
    internal fun questionName(dns: ByteArray): String? {
        if (dns.size < 13) return null
        val labels = ArrayList<String>()
        var off = 12
        var hops = 0
        while (off < dns.size && hops++ < 64) {
            val len = dns[off].toInt() and 0xFF
            when {
                len == 0 -> return labels.joinToString(".").ifEmpty { "." }
                (len and 0xC0) == 0xC0 -> {
                    if (off + 1 >= dns.size) return null
                    // A pointer offset is 14 bits: the low 6 bits of this byte and all of the
                    // next. For example, C0 0C jumps to offset 12.
                    off = ((len and 0x3F) shl 8) or (dns[off + 1].toInt() and 0xFF)
                }
                (len and 0xC0) != 0 -> return null
                else -> {
                    if (off + 1 + len > dns.size) return null
                    labels.add(latin1(dns, off + 1, off + 1 + len))
                    off += 1 + len
                }
            }
        }
        return null
    }

    fun askedResolver(udp: ByteArray): String {
        // Takes the IPv4 destination address from bytes 16-19 and the UDP destination port from
        // ihl+2. The port defaults to 53 when the UDP header is cut short.
        if (udp.size < 20 || (udp[0].toInt().ushr(4) and 0x0F) != 4) return "?"
        val ihl = (udp[0].toInt() and 0x0F) * 4
        if (ihl < 20 || udp.size < 20) return "?"
        val ip = formatIpv4(udp, 16)
        val port = if (udp.size >= ihl + 4) u16(udp, ihl + 2) else 53
        return "$ip:$port"
    }

    /**
     * Skips qd questions (name plus 4 bytes of type and class), then reads each answer's type at
     * off and its rdlength at off+8, after type, class and the 4-byte TTL. It stops at six entries
     * and returns what it has so far on truncated records.
     */
    private fun collectAnswers(dns: ByteArray): List<String> {
        if (dns.size < 12) return emptyList()
        val qd = u16(dns, 4)
        val an = u16(dns, 6)
        var off = 12
        repeat(qd) {
            off = DnsAaaaFilter.skipName(dns, off) ?: return emptyList()
            off += 4
        }
        val out = ArrayList<String>(minOf(an, 6))
        repeat(an) {
            off = DnsAaaaFilter.skipName(dns, off) ?: return out
            if (off + 10 > dns.size) return out
            val type = u16(dns, off)
            val rdlen = u16(dns, off + 8)
            val rdata = off + 10
            if (rdata + rdlen > dns.size) return out
            when {
                // Only an A record with exactly 4 bytes of rdata gets its address and a kind tag.
                type == 1 && rdlen == 4 -> {
                    val a = dns[rdata].toInt() and 0xFF
                    val b = dns[rdata + 1].toInt() and 0xFF
                    out.add("A=${formatIpv4(dns, rdata)}(${ipv4Kind(a, b)})")
                }
                type == 5 -> out.add("CNAME")
                type == 28 -> out.add("AAAA")
                type == 65 -> out.add("HTTPS")
                else -> out.add(typeName(type))
            }
            off = rdata + rdlen
            if (out.size >= 6) return out
        }
        return out
    }

    /**
     * Classifies by the first two octets: 172.20.x.x gives RFC1918 but 172.32.x.x gives public,
     * and every first octet of 224 or more gives reserved.
     */
    internal fun ipv4Kind(b0: Int, b1: Int): String =
        when {
            b0 == 0 -> "unspecified"
            b0 == 127 -> "loopback"
            b0 == 10 -> "RFC1918"
            b0 == 172 && b1 in 16..31 -> "RFC1918"
            b0 == 192 && b1 == 168 -> "RFC1918"
            b0 == 169 && b1 == 254 -> "link-local"
            b0 == 100 && b1 in 64..127 -> "CGNAT"
            b0 >= 224 -> "reserved"
            else -> "public"
        }

    /**
     * Requires a dot once trailing dots are removed, so "localhost", the "?" fallback and
     * "printer.lan" all return false and never count as spoofs.
     */
    private fun looksLikePublicName(name: String): Boolean {
        val n = name.trimEnd('.').lowercase()
        if (!n.contains('.')) return false
        if (n.endsWith(".local") || n.endsWith(".lan") || n.endsWith(".home") ||
            n.endsWith(".internal") || n.endsWith(".arpa")
        ) {
            return false
        }
        return true
    }

    private fun typeName(type: Int?): String =
        when (type) {
            1 -> "A"
            2 -> "NS"
            5 -> "CNAME"
            15 -> "MX"
            16 -> "TXT"
            28 -> "AAAA"
            65 -> "HTTPS"
            null -> "?"
            else -> "TYPE$type"
        }

    private fun rcodeName(rcode: Int): String =
        when (rcode) {
            0 -> "NOERROR"
            1 -> "FORMERR"
            2 -> "SERVFAIL"
            3 -> "NXDOMAIN"
            5 -> "REFUSED"
            else -> "rcode=$rcode"
        }

    private fun formatIpv4(buf: ByteArray, off: Int): String =
        "${buf[off].toInt() and 0xFF}.${buf[off + 1].toInt() and 0xFF}." +
            "${buf[off + 2].toInt() and 0xFF}.${buf[off + 3].toInt() and 0xFF}"

    /**
     * Each byte becomes the char with the same code point, so non-ASCII label bytes cannot fail to
     * decode.
     */
    private fun latin1(buf: ByteArray, start: Int, end: Int): String =
        buildString(end - start) {
            for (i in start until end) append((buf[i].toInt() and 0xFF).toChar())
        }

    /**
     * Big-endian read with no bounds check; callers must check the length first.
     */
    private fun u16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)
}

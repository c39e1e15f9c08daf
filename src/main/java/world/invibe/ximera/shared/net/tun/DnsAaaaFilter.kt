/*
 * Rewrites raw DNS messages in a byte array so that AAAA lookups can be recognised, answered
 * locally or removed from replies. isAaaaQuery reads the first question through questionType and
 * skipName. nodata and servfail build a reply from the query's header and first question.
 * stripAaaa walks the header, the questions and the three record sections in wire order, copying
 * every record except AAAA into a new buffer and rewriting the section counts. Each method works
 * only on its arguments, and no state is shared.
 */
package world.invibe.ximera.shared.net.tun

/**
 * 针对 DNS-over-TUN 的平台无关 DNS 改写工具：识别 AAAA 查询、
 * 构造只含头部与问题节的回复、从回复中剥离 AAAA 记录。
 */
object DnsAaaaFilter {

    const val TYPE_AAAA = 28

    /**
     * 仅当确为 AAAA 查询时返回 true。
     * 对响应（QR=1）、无可解析的问题节、非 AAAA 的 qtype 都返回 false。
     */
    fun isAaaaQuery(dns: ByteArray): Boolean {
        // A DNS header is 12 bytes, and the flags word sits at offset 2.
        if (dns.size < 12) return false
        val flags = readUint16(dns, 2)
        if ((flags and 0x8000) != 0) return false // QR=1：这是响应，不是查询
        val qtype = questionType(dns) ?: return false
        return qtype == TYPE_AAAA
    }

    /**
     * 问题节第一条的 QTYPE；无法解析返回 null。
     */
    fun questionType(dns: ByteArray): Int? {
        if (dns.size < 12) return null
        val qdcount = readUint16(dns, 4)
        if (qdcount < 1) return null
        // The first question name starts right after the header, and its two-byte QTYPE follows
        // the name.
        val end = skipName(dns, 12) ?: return null
        if (end + 2 > dns.size) return null
        return readUint16(dns, end)
    }

    /**
     * 干净的 NODATA：QR|RA（保留查询的 RD）、NOERROR、qdcount=1、零 RR，并回显原问题节。
     */
    fun nodata(query: ByteArray): ByteArray = headerOnlyReply(query, rcode = 0)

    /**
     * SERVFAIL 回复（QR|RA，保留查询的 RD，RCODE=2）。
     */
    fun servfail(query: ByteArray): ByteArray = headerOnlyReply(query, rcode = 2)

    /**
     * 问题无法解析时只返回原报文的（截断的）头部，不合成回复结构。
     */
    private fun headerOnlyReply(query: ByteArray, rcode: Int): ByteArray {
        // A buffer shorter than a header comes back as an unchanged copy, with no reply flags set.
        if (query.size < 12) return query.copyOf(query.size)
        val end = skipName(query, 12)
        if (end == null) {
            return query.copyOfRange(0, 12)
        }
        val qEnd = end + 4 // QTYPE(2) + QCLASS(2)
        // Here the size is at least 12, so this returns exactly the raw 12-byte header, with its
        // flags unchanged.
        if (qEnd > query.size) {
            return query.copyOfRange(0, minOf(query.size, 12))
        }
        // Only the header and the first question are kept, and any further questions or records
        // are dropped, which is why qdcount is forced to 1. For example, a query with RD set and
        // rcode 2 gives flags 0x8000|0x0100|0x0080|2 = 0x8182.
        val out = query.copyOfRange(0, qEnd)
        // flags：QR（0x8000）+ 保留查询的 RD 位（0x0100）+ RA（0x0080）+ rcode
        val flags = 0x8000 or (readUint16(query, 2) and 0x0100) or 0x0080 or (rcode and 0x000F)
        put16(out, 2, flags)
        put16(out, 4, 1) // qdcount=1
        put16(out, 6, 0) // ancount
        put16(out, 8, 0) // nscount
        put16(out, 10, 0) // arcount
        return out
    }

    /**
     * 从回复中剥离 AAAA 资源记录（TYPE 28），把 ANCOUNT/NSCOUNT/ARCOUNT
     * 改为存活的数量。仅剔除每个区节的 AAAA 项，其他类型原样保留。
     *
     * 任何 RR 无法解析就原样返回该报文。
     */
    fun stripAaaa(message: ByteArray): ByteArray {
        if (message.size < 12) return message
        val qdcount = readUint16(message, 4)
        val anCount = readUint16(message, 6)
        val nsCount = readUint16(message, 8)
        val arCount = readUint16(message, 10)

        // Stripping can only shrink the message, so a buffer of the input's size is enough, and
        // copyOf(oi) trims it at the end.
        val out = ByteArray(message.size)
        var oi = 0
        var ii = 0

        // 原样复制 12 字节头部
        ii = 12 // 从问题节开始下一个要读的位置
        for (i in 0 until 12) out[oi++] = message[i]

        // 跳过（不改变顺序地复制）问题节
        for (i in 0 until qdcount) {
            // Any parse failure returns the original array itself, not a copy.
            val end = skipName(message, ii) ?: return message
            val nameLen = end - ii
            if (!copyBytes(message, ii, out, oi, nameLen)) return message
            ii = end
            oi += nameLen
            if (!copyBytes(message, ii, out, oi, 4)) return message
            ii += 4
            oi += 4
        }

        // The sections must be walked in order (answers, authority, additional), because each one
        // starts at the read offset where the previous one ended.
        val anKept = copySection(ii, message, out, oi, anCount)
            ?: return message
        ii = anKept.first; oi = anKept.second; val anAlive = anKept.third
        val nsKept = copySection(ii, message, out, oi, nsCount)
            ?: return message
        ii = nsKept.first; oi = nsKept.second; val nsAlive = nsKept.third
        val arKept = copySection(ii, message, out, oi, arCount)
            ?: return message
        oi = arKept.second; val arAlive = arKept.third

        // The counts are written after copying, because the number of surviving records is only
        // known once all sections have been walked.
        put16(out, 6, anAlive)
        put16(out, 8, nsAlive)
        put16(out, 10, arAlive)
        return out.copyOf(oi)
    }

    // ── 内部 ────────────────────────────────────────────────────────────────────

    /** 返回从偏移 [start] 起（可能压缩的）DNS 名之后的偏移；格式错误返回 null */
    internal fun skipName(msg: ByteArray, start: Int): Int? {
        var off = start
        var hops = 0
        // A compression pointer is never followed; it only ends the name. The hop limit caps the
        // walk at 128 labels.
        while (off < msg.size && hops++ < 128) {
            val len = msg[off].toInt() and 0xFF
            if (len == 0) return off + 1
            if ((len and 0xC0) == 0xC0) {
                // 压缩指针：恰好 2 字节，名字到此结束
                if (off + 1 >= msg.size) return null
                return off + 2
            }
            if ((len and 0xC0) != 0) return null // 保留位格式
            // A label of length 3 at offset 12 moves the offset to 16, past the length byte and
            // three characters.
            off += 1 + len
            // An offset equal to the size passes this check, but the loop then exits and returns
            // null.
            if (off > msg.size) return null
        }
        return null
    }

    /**
     * Reads a big-endian value, so the caller must ensure that off + 1 is in range.
     */
    private fun readUint16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)

    private fun put16(buf: ByteArray, off: Int, v: Int) {
        // Only the low 16 bits of v are stored.
        buf[off] = (v shr 8).toByte()
        buf[off + 1] = v.toByte()
    }

    private fun copyBytes(src: ByteArray, si: Int, dst: ByteArray, di: Int, n: Int): Boolean {
        if (si + n > src.size || di + n > dst.size) return false
        System.arraycopy(src, si, dst, di, n)
        return true
    }

    /**
     * 拷贝并去除一个区节的 [count] 条 RR，返回 (newReadOff, newWriteOff, keptCount)。
     * 格式错误返回 null。
     */
    private fun copySection(
        readOff: Int,
        message: ByteArray,
        out: ByteArray,
        writeOff: Int,
        count: Int,
    ): Triple<Int, Int, Int>? {
        var ri = readOff
        var wi = writeOff
        var kept = 0
        for (i in 0 until count) {
            val rrStart = ri
            // rrStart includes the owner name, so a kept record is copied whole.
            val nameEnd = skipName(message, ri) ?: return null
            // TYPE(2) + CLASS(2) + TTL(4) + RDLENGTH(2) = 10 字节
            if (nameEnd + 10 > message.size) return null
            val type = readUint16(message, nameEnd)
            val rdLength = readUint16(message, nameEnd + 8)
            // For an AAAA record with rdLength 16, rrEnd = nameEnd + 26.
            val rrEnd = nameEnd + 10 + rdLength
            if (rrEnd > message.size) return null
            ri = rrEnd
            if (type == TYPE_AAAA) {
                continue // 跳过（不复制）AAAA 资源记录
            } else {
                val len = ri - rrStart
                // The write offset never passes the read offset, so out always has room for the
                // copy.
                System.arraycopy(message, rrStart, out, wi, len)
                wi += len
                kept++
            }
        }
        return Triple(ri, wi, kept)
    }
}

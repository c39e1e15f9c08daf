package world.invibe.ximera.shared.net.tun

import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.nowMillis

/**
 * NAT for TCP flows read from the TUN device. [handleOutbound] completes the
 * client's handshake locally (SYN-ACK, ACKs, FIN-ACK, RSTs), strips duplicate
 * TCP retransmits and hands each flow's fresh payload to the caller as an
 * [L4Send] (the first one prefixed with the header from [socksHeader]);
 * [handleInbound] turns data for a flow back into TCP segments toward the
 * client.
 *
 * A fake TCP segment is dropped WITHOUT mutating the flow: a DPI tool (zapret/
 * GoodbyeDPI) sends fake segments that must never reach the real server, and
 * every fake trips at least one check — a TTL below the SYN's, a lower TCP
 * timestamp, a missing ACK flag, or an RFC 2385 TCP MD5 signature option.
 */
class TunTcpNat(private val allocateConnId: () -> Int) {

    /**
     * @param consumed the packet was a TCP segment handled (or dropped) here.
     * @param tunReplies synthesized TCP packets toward the client.
     * @param l4 payload to forward for the flow.
     * @param logLine diagnostic line, if any.
     * @param released data segments toward the client that waited for its window (see [handleInbound]).
     */
    data class OutboundResult(
        val consumed: Boolean,
        val tunReplies: List<ByteArray> = emptyList(),
        val l4: L4Send? = null,
        val logLine: String? = null,
        val released: List<ByteArray> = emptyList(),
    )

    data class L4Send(val connId: Int, val payload: ByteArray)

    /**
     * resent counts bytes dropped as retransmits, not segments.
     */
    data class Stats(val open: Int, val opened: Int, val refused: Int, val resent: Long, val fakes: Int = 0)

    /** Snapshot of the flow counters. */
    fun stats(): Stats = Stats(
        open = openFlows,
        opened = openedFlows,
        refused = refusedFlows,
        resent = resentBytes,
        fakes = fakeSegments,
    )

    suspend fun handleOutbound(packet: ByteArray): OutboundResult {
        /**
         * Parsing needs no shared state and runs outside the lock. Anything that is not IPv4 TCP
         * comes back unconsumed.
         */
        val seg = parseTcp(packet) ?: return OutboundResult(consumed = false)
        return mutex.withLock { handleParsed(seg) }
    }

    /**
     * Data for a flow → client. The payload is split into segments of at most
     * [MSS] bytes ([MSS] - [TS_OPTION_BYTES] when timestamps are on), each
     * advancing the flow's sequence.
     * Only the segments inside the client's advertised window are returned; the
     * rest wait in the flow, and [handleOutbound] returns them as
     * [OutboundResult.released] when the client's ACKs open the window (the client drops a segment past it, and nothing here
     * resends).
     *
     * @return null if [connId] is unknown to us.
     */
    suspend fun handleInbound(connId: Int, payload: ByteArray): List<ByteArray>? {
        if (payload.isEmpty()) {
            // Even an empty payload takes the lock, so it reports correctly whether the flow still
            // exists.
            return mutex.withLock { if (connId in byConnId) emptyList() else null }
        }
        return mutex.withLock {
            val flow = byConnId[connId] ?: return@withLock null
            flow.bytesIn += payload.size
            // With timestamps each chunk is at most 1360 - 12 = 1348 bytes. So 3000 bytes go out
            // as 1348, 1348 and 304.
            val chunkMax = if (flow.timestamps) MSS - TS_OPTION_BYTES else MSS
            var off = 0
            while (off < payload.size) {
                val n = minOf(chunkMax, payload.size - off)
                val chunk = payload.copyOfRange(off, off + n)
                flow.unsent.addLast(chunk)
                off += n
            }
            takeSendable(flow)
        }
    }

    /** Segments from [Flow.unsent] that end inside the client's window (its last ACK plus window). */
    private fun takeSendable(flow: Flow): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        val windowEnd = add32(flow.clientAck, flow.clientWindow)
        while (flow.unsent.isNotEmpty() && seqDelta(add32(flow.ourSeq, flow.unsent.first().size), windowEnd) <= 0) {
            val chunk = flow.unsent.removeFirst()
            out += toClient(flow, seq = flow.ourSeq, ack = flow.clientSeq, flags = PSH or ACK, payload = chunk)
            // ourSeq advances per chunk, so consecutive calls continue the client's byte
            // stream without gaps.
            flow.ourSeq = add32(flow.ourSeq, chunk.size)
        }
        return out
    }

    /** Drop all flow state; does nothing while the lock is held elsewhere. */
    fun clear() {
        // Only the flow maps and openFlows are reset; the lifetime counters and log budgets keep
        // their values.
        if (!mutex.tryLock()) return
        try {
            byKey.clear()
            byConnId.clear()
            openFlows = 0
        } finally {
            mutex.unlock()
        }
    }

    /** A forged RST toward the client for a reaped flow, with a diagnostic line. */
    data class StaleReset(val packet: ByteArray, val logLine: String)

    /**
     * Reap every flow that got no data back, forging a RST toward the client
     * for each. Two classes:
     *
     * - The client sent payload but nothing came back within [timeoutMs] of
     *   the first payload (or of the SYN, if no payload time was recorded).
     * - The client sent no payload at all for [synOnlyTimeoutMs] after the SYN.
     *
     * Port 53 and 853 flows are never reaped (see [isResolverPort]).
     *
     * @return one forged RST per reaped flow plus a diagnostic line; empty if
     *         the lock is busy. The caller writes the packets to the TUN.
     */
    fun takeStaleResets(
        nowMs: Long,
        timeoutMs: Long = STALE_MS,
        synOnlyTimeoutMs: Long = SYN_ONLY_STALE_MS,
    ): List<StaleReset> {
        /**
         * clear() and this method do not suspend, so they cannot wait on the Mutex. A busy lock
         * just skips this round.
         */
        if (!mutex.tryLock()) return emptyList()
        try {
            // The stale flows are collected first because remove() changes byKey. Removing entries
            // while iterating its values would throw ConcurrentModificationException.
            val stale = byKey.values.filter { isStale(it, nowMs, timeoutMs, synOnlyTimeoutMs) }
            if (stale.isEmpty()) return emptyList()
            val out = ArrayList<StaleReset>(stale.size)
            for (flow in stale) {
                val rst = toClient(flow, seq = flow.ourSeq, ack = flow.clientSeq, flags = RST or ACK)
                out += StaleReset(
                    rst,
                    "L4 no RX → ${ipString(flow.dstIp)}:${flow.key.dport} in " +
                        "${nowMs - flow.openedAtMs}ms tx=${flow.bytesOut}B — reset " +
                        "(exit Dial failed or blackholed)"
                )
                remove(flow.key)
            }
            return out
        } finally {
            mutex.unlock()
        }
    }

    private fun handleParsed(seg: Segment): OutboundResult {
        val flow = byKey[seg.key]

        if (seg.flags and RST != 0) {
            if (flow != null) {
                // A reset must pass the fake checks before it may touch the flow.
                fakeReason(flow, seg)?.let { return dropFake(flow, seg, it) }
                // Only tear the flow down for an ACTUAL RST (SEQ inside the
                // receive window).
                val offset = seqDelta(seg.seq, flow.clientSeq)
                // The window is the 65536 bytes we advertise (WINDOW is 0xFFFF) past clientSeq.
                // With clientSeq = 1000, a RST at 1000 or 66535 is accepted, but one at 999 or
                // 66536 is dropped as fake and the flow stays untouched.
                if (offset !in 0..<65536) return dropFake(flow, seg, "RST outside the window")
                remove(seg.key)
            }
            return OutboundResult(consumed = true)
        }

        // A bare SYN opens a flow, or re-answers a retransmitted one. Keyed by
        // the 4-tuple.
        if (seg.flags and SYN != 0 && seg.flags and ACK == 0) return onSyn(seg)

        // A segment for a flow we don't know — forge a RST so the client doesn't wait.
        if (flow == null) return OutboundResult(consumed = true, tunReplies = listOf(buildRst(seg)))

        // Drop a fake segment WITHOUT touching any state.
        fakeReason(flow, seg)?.let { return dropFake(flow, seg, it) }

        // Record the newest timestamp only now that the segment has passed
        // every check above.
        if (flow.timestamps && seg.tsVal >= 0 && seqDelta(seg.seq, flow.clientSeq) <= 0) {
            // Only a segment that is not past our expected sequence may raise tsRecent. A segment
            // that arrives ahead of a gap leaves the echoed value alone.
            flow.tsRecent = seg.tsVal
        }
        // The newest ACK and the window it advertises move the window's end (see takeSendable).
        if (seqDelta(seg.ack, flow.clientAck) >= 0) {
            flow.clientAck = seg.ack
            flow.clientWindow = seg.window
        }

        if (seg.flags and FIN != 0) {
            // Data that rides on the FIN is forwarded like any fresh payload before the flow goes.
            val last = takeFresh(flow, seg)?.let {
                L4Send(flow.connId, if (flow.headerSent) it else socksHeader(flow.dstIp, flow.key.dport) + it)
            }
            // A FIN takes one sequence number. With seq 5000 and 10 payload bytes, the ACK is
            // 5011.
            flow.clientSeq = add32(seg.seq, seg.payload.size + 1)
            val finAck = toClient(flow, seq = flow.ourSeq, ack = flow.clientSeq, flags = FIN or ACK)
            // Our FIN takes one sequence number too. The flow is removed right after, so any later
            // segment on this tuple gets a RST.
            flow.ourSeq = add32(flow.ourSeq, 1)
            remove(seg.key)
            return OutboundResult(consumed = true, tunReplies = listOf(finAck), l4 = last)
        }

        val replies = ArrayList<ByteArray>()
        var l4: L4Send? = null

        // A segment without payload (a bare ACK) is consumed with no L4 send and no reply; it only
        // releases the waiting segments its window now takes.
        if (seg.payload.isNotEmpty()) {
            // Strip the already-consumed prefix (retransmit or overlap) to get only the fresh bytes.
            takeFresh(flow, seg)?.let {
                // The first forwarded payload starts the stale clock (see isStale).
                if (flow.bytesOut == 0) flow.payloadAtMs = nowMillis
                flow.bytesOut += it.size
                // The header goes out once per flow, in front of the first fresh bytes only.
                val forwarded = if (!flow.headerSent) {
                    flow.headerSent = true
                    socksHeader(flow.dstIp, flow.key.dport) + it
                } else {
                    it
                }
                // l4 stays null for a pure retransmit or a gap; the ACK below is still sent.
                l4 = L4Send(flow.connId, forwarded)
            }
            // Acknowledge everything received in order so far.
            replies += toClient(flow, seq = flow.ourSeq, ack = flow.clientSeq, flags = ACK)
        }

        return OutboundResult(consumed = true, tunReplies = replies, l4 = l4, released = takeSendable(flow))
    }

    /**
     * Why [seg] looks like a DPI tool's fake, or null: a TCP MD5 option, a TTL
     * below the flow's SYN, a missing ACK flag, or a TCP timestamp older than
     * the newest one seen. A RST is only checked for the first two.
     */
    private fun fakeReason(flow: Flow, seg: Segment): String? = when {
        seg.md5 -> "TCP MD5 option"
        seg.ttl < flow.synTtl -> "TTL ${seg.ttl}, SYN had ${flow.synTtl}"
        // A RST may come without ACK, so it skips the ACK and timestamp checks; handleParsed then
        // judges it by its SEQ alone.
        seg.flags and RST != 0 -> null // reset privilege is decided by its SEQ
        seg.flags and ACK == 0 -> "no ACK flag"
        // seqDelta makes the comparison wrap-aware. With tsRecent = 0xFFFFFFF0, a TSval of 0x10 is
        // 0x20 ahead, so it counts as newer.
        flow.timestamps && seg.tsVal >= 0 && seqDelta(seg.tsVal, flow.tsRecent) < 0 -> "old TCP timestamp"
        else -> null
    }

    private fun dropFake(flow: Flow, seg: Segment, reason: String): OutboundResult {
        // Every fake is counted, but only the first FAKE_LOG_LIMIT produce a log line.
        fakeSegments++
        val line = if (fakesLogged < FAKE_LOG_LIMIT) {
            fakesLogged++
            "TUN TCP dropped a fake segment ($reason, ${seg.payload.size}B) " +
                "${ipString(flow.srcIp)}:${flow.key.sport} → " +
                "${ipString(flow.dstIp)}:${flow.key.dport} " +
                "— a DPI bypass tool (zapret, GoodbyeDPI) runs on this device"
        } else {
            null
        }
        return OutboundResult(consumed = true, logLine = line)
    }

    /** The never-sent suffix, or null if the segment is entirely a retransmit. Advances [Flow.clientSeq]. */
    private fun takeFresh(flow: Flow, seg: Segment): ByteArray? {
        // Example: clientSeq = 1100, seg.seq = 1000 with 300 bytes. Then skip = 100, resentBytes
        // grows by 100, clientSeq becomes 1300 and the last 200 bytes are returned.
        val skip = seqDelta(flow.clientSeq, seg.seq)
        // Nothing is consumed from a segment that starts beyond clientSeq. The ACK sent by
        // handleParsed repeats the old clientSeq, so the client resends the missing bytes.
        if (skip < 0) return null // gap ahead of our ack — do not advance
        if (skip >= seg.payload.size) {
            resentBytes += seg.payload.size
            return null // pure retransmit
        }
        resentBytes += skip
        flow.clientSeq = add32(seg.seq, seg.payload.size)
        // With no overlap the payload array is returned as is, without a copy.
        return if (skip == 0) seg.payload else seg.payload.copyOfRange(skip, seg.payload.size)
    }

    private fun onSyn(seg: Segment): OutboundResult {
        val existing = byKey[seg.key]
        if (existing != null) {
            // Only an identical ISN counts as a retransmit. Any other ISN on the same tuple
            // replaces the flow.
            if (existing.clientIsn == seg.seq) {
                // Genuine SYN retransmit: re-emit the SAME SYN-ACK (same ISS).
                if (existing.timestamps && seg.tsVal >= 0) existing.tsRecent = seg.tsVal
                // seq and ack are the same as in the first SYN-ACK; only TSval and the IP id can
                // differ.
                return OutboundResult(consumed = true, tunReplies = listOf(synAckPacket(existing)))
            }
            // A NEW ISN on the same 4-tuple: the tuple is being reused — retire
            // the old flow and synthesize for the newcomer.
            remove(seg.key)
        }

        // Table full: refuse the SYN with a RST.
        if (byKey.size >= MAX_FLOWS) {
            // The size check runs after a reused tuple's old flow has been removed, so a replaced
            // flow never counts against the cap.
            refusedFlows++
            return OutboundResult(consumed = true, tunReplies = listOf(buildRst(seg)))
        }

        // Ids are allocated only after the cap check, so a refused SYN never uses one up.
        val connId = allocateConnId()
        // Every flow starts from this same ISS. Our SYN-ACK carries seq 0x20400000 and our first
        // data byte is 0x20400001.
        val iss = 0x20400000L // fixed initial send sequence
        val synHasPayload = seg.payload.isNotEmpty()
        val flow = Flow(
            key = seg.key,
            connId = connId,
            srcIp = intToIp(seg.key.src),
            dstIp = intToIp(seg.key.dst),
            clientIsn = seg.seq,
            // The SYN's payload is forwarded below, so its resend counts as a retransmit.
            clientSeq = add32(seg.seq, 1 + seg.payload.size),
            ourSeq = add32(iss, 1),
            iss = iss,
            // Our SYN-ACK offers no window scaling, so the client's windows are never scaled.
            clientAck = add32(iss, 1),
            clientWindow = seg.window,
            // A data-carrying SYN ships its payload below with the header
            // prepended in the same datagram — don't prepend a second one.
            headerSent = synHasPayload,
            openedAtMs = nowMillis,
            synTtl = seg.ttl,
            timestamps = seg.tsVal >= 0,
            tsRecent = maxOf(seg.tsVal, 0L),
            bytesOut = if (synHasPayload) seg.payload.size else 0,
            payloadAtMs = if (synHasPayload) nowMillis else 0L,
        )
        byKey[seg.key] = flow
        byConnId[connId] = flow
        // openedFlows counts every flow ever opened; openFlows tracks the current table size.
        openedFlows++
        openFlows = byKey.size

        val synAck = synAckPacket(flow)
        // A data-carrying SYN is the flow's first forwarded payload, so it carries the header.
        // headerSent was set above so handleParsed does not add it again.
        val l4 = if (synHasPayload) L4Send(connId, socksHeader(flow.dstIp, flow.key.dport) + seg.payload) else null

        // Only the first LOG_LIMIT flows of this NAT get a line; later ones open silently.
        val line = if (logged < LOG_LIMIT) {
            logged++
            "TUN TCP NAT ${ipString(flow.srcIp)}:${flow.key.sport} → ${ipString(flow.dstIp)}:${flow.key.dport} " +
                "connId=$connId"
        } else {
            null
        }
        return OutboundResult(consumed = true, tunReplies = listOf(synAck), l4 = l4, logLine = line)
    }

    /** The packet every SYN retransmit re-emits: same ISS, same ack number. */
    private fun synAckPacket(flow: Flow): ByteArray =
        toClient(flow, seq = flow.iss, ack = add32(flow.clientIsn, 1), flags = SYN or ACK, mss = MSS)

    private fun remove(key: Key) {
        val flow = byKey.remove(key) ?: return
        byConnId.remove(flow.connId)
        openFlows = byKey.size
    }

    /** A RST toward the client for a segment that has no flow. */
    private fun buildRst(seg: Segment): ByteArray {
        // There is no flow, so the RST uses seq 0 and acks the segment's seq + 1.
        val ack = add32(seg.seq, 1)
        return buildTcp(
            srcIp = intToIp(seg.key.dst),
            dstIp = intToIp(seg.key.src),
            sport = seg.key.dport,
            dport = seg.key.sport,
            seq = 0L,
            ack = ack,
            flags = RST or ACK,
        )
    }

    /** A segment from the flow's destination to the client, echoing its timestamp if negotiated. */
    private fun toClient(
        flow: Flow,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray = Empty,
        mss: Int? = null,
    ): ByteArray = buildTcp(
        flow.dstIp,
        flow.srcIp,
        flow.key.dport,
        flow.key.sport,
        seq,
        ack,
        flags,
        payload,
        mss,
        if (flow.timestamps) flow.tsRecent else -1L,
    )

    /** Our TSval: milliseconds since this NAT was created, plus one, as u32. */
    private fun tsNow(): Long = (clock.elapsedNow().inWholeMilliseconds + 1) and 0xFFFFFFFFL

    /** Build a complete IPv4+TCP packet with both checksums filled. */
    private fun buildTcp(
        srcIp: ByteArray,
        dstIp: ByteArray,
        sport: Int,
        dport: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray = Empty,
        mss: Int? = null,
        // TSecr to echo when the flow negotiated RFC 7323 timestamps;
        // -1 = no timestamp option.
        tsEcr: Long = -1,
    ): ByteArray {
        // With MSS and timestamps, optLen = 4 + 12 = 16, so tcpLen = 36 and the data offset nibble
        // is 9.
        val optLen = (if (mss != null) 4 else 0) + if (tsEcr >= 0) TS_OPTION_BYTES else 0
        val tcpLen = 20 + optLen
        val total = 20 + tcpLen + payload.size
        val out = ByteArray(total)

        out[0] = 0x45 // IPv4, IHL=5
        out[2] = (total shr 8).toByte()
        out[3] = total.toByte()
        val id = ipId
        // The IP id wraps from 0xFFFF back to 1, so 0 is never used.
        ipId = if (ipId >= 0xFFFF) 1 else ipId + 1
        out[4] = (id shr 8).toByte()
        out[5] = id.toByte()
        out[6] = 0x40 // DF
        out[8] = 64 // TTL
        out[9] = 0x06 // TCP
        System.arraycopy(srcIp, 0, out, 12, 4)
        System.arraycopy(dstIp, 0, out, 16, 4)

        val t = 20
        out[t] = (sport shr 8).toByte()
        out[t + 1] = sport.toByte()
        out[t + 2] = (dport shr 8).toByte()
        out[t + 3] = dport.toByte()
        put32(out, t + 4, seq)
        put32(out, t + 8, ack)
        out[t + 12] = ((tcpLen / 4) shl 4).toByte() // data offset
        out[t + 13] = flags.toByte()
        out[t + 14] = (WINDOW shr 8).toByte()
        out[t + 15] = WINDOW.toByte()
        var o = t + 20
        if (mss != null) {
            out[o] = 0x02 // kind: MSS
            out[o + 1] = 0x04 // len
            out[o + 2] = (mss shr 8).toByte()
            out[o + 3] = mss.toByte()
            o += 4
        }
        if (tsEcr >= 0) {
            // The two NOPs keep TSval and TSecr on 4-byte boundaries, so tcpLen stays a multiple
            // of 4.
            out[o] = 0x01 // NOP (4-byte alignment)
            out[o + 1] = 0x01 // NOP
            out[o + 2] = 0x08 // kind: Timestamps
            out[o + 3] = 0x0A // len 10
            // TSval comes from the monotonic clock and can be 1 at most; TSecr echoes the client's
            // newest value.
            put32(out, o + 4, tsNow())
            put32(out, o + 8, tsEcr)
        }
        System.arraycopy(payload, 0, out, 20 + tcpLen, payload.size)

        return Ipv4Checksums.fix(out)
    }

    // ---- packet parsing / building (RFC 791 / 793) --------------------------------------------------

    private data class Key(val src: Int, val sport: Int, val dst: Int, val dport: Int)

    private data class Segment(
        val key: Key,
        val seq: Long,
        val ack: Long,
        val flags: Int,
        /** The client's receive window. */
        val window: Int,
        val payload: ByteArray,
        val ttl: Int,
        /** RFC 7323 timestamp value (TSval); -1 when the option is absent. */
        val tsVal: Long,
        /** RFC 2385 TCP-MD5 option present. */
        val md5: Boolean,
    )

    private class Flow(
        val key: Key,
        val connId: Int,
        val srcIp: ByteArray,
        val dstIp: ByteArray,
        /** Client ISN — a SYN retransmit repeats it exactly. */
        val clientIsn: Long,
        /** Next client sequence we expect (byte after the SYN and all consumed payload). */
        var clientSeq: Long,
        /** Next sequence we send the client. */
        var ourSeq: Long,
        val iss: Long,
        /** The newest ACK from the client and the window it advertised. */
        var clientAck: Long,
        var clientWindow: Int,
        var headerSent: Boolean,
        val openedAtMs: Long,
        /** TTL the SYN arrived with; a later segment with a lower TTL is
         *  treated as fake. */
        val synTtl: Int,
        /** The client's SYN carried RFC 7323 timestamps; [tsRecent] is then
         *  the newest TSval the client has shown us, echoed as TSecr. */
        val timestamps: Boolean,
        var tsRecent: Long,
        var bytesIn: Int = 0,
        var bytesOut: Int = 0,
        /** When the first payload byte was forwarded (0 = none yet). */
        var payloadAtMs: Long = 0L,
        /** Segment payloads for the client that wait for its window (see handleInbound). */
        val unsent: ArrayDeque<ByteArray> = ArrayDeque(),
    )

    companion object {
        private const val FIN = 0x01
        private const val SYN = 0x02
        private const val RST = 0x04
        private const val PSH = 0x08
        private const val ACK = 0x10

        /** TCP receive window advertised to the client. */
        private const val WINDOW = 0xFFFF

        /** Concurrent-flow cap; a SYN beyond it is refused with a RST. */
        const val MAX_FLOWS = 512

        /** Largest TCP payload per synthesized TUN segment, also the MSS
         *  announced in the SYN-ACK. */
        const val MSS = 1360

        /** Default timeout for a flow that sent payload and got nothing back. */
        const val STALE_MS = 15_000L

        /** Default timeout for a flow that sent no payload at all. */
        const val SYN_ONLY_STALE_MS = 30_000L

        /** Flows to narrate (setup is per-connection, not per-request — keep it quiet). */
        private const val LOG_LIMIT = 8
        private const val FAKE_LOG_LIMIT = 3

        /** RFC 7323 option as we frame it: NOP NOP kind len TSval(4) TSecr(4). */
        const val TS_OPTION_BYTES = 12

        const val DNS_TCP_PORT = 53

        /** RFC 7858 DNS over TLS; exempt from stale reaping like [DNS_TCP_PORT]. */
        const val DOT_TCP_PORT = 853

        /**
         * This one empty array is shared by every empty payload and is never written.
         */
        private val Empty = ByteArray(0)

        /** Whether a flow with these counters should be reaped (see [takeStaleResets]). */
        internal fun isStale(
            bytesIn: Int,
            bytesOut: Int,
            openedAtMs: Long,
            payloadAtMs: Long,
            nowMs: Long,
            dport: Int,
            timeoutMs: Long = STALE_MS,
            synOnlyTimeoutMs: Long = SYN_ONLY_STALE_MS,
        ): Boolean {
            // Resolver ports are never reaped.
            if (isResolverPort(dport)) return false
            return when {
                // Once any byte has come back for the flow, it is never reaped, however old it is.
                bytesIn > 0 -> false // the remote side is talking to this client
                // Example: payload at 10000, now 25000 gives 15000 >= STALE_MS, so it is stale. At
                // 24999 it is not.
                bytesOut > 0 -> nowMs - (payloadAtMs.takeIf { it > 0L } ?: openedAtMs) >= timeoutMs
                else -> nowMs - openedAtMs >= synOnlyTimeoutMs
            }
        }

        private fun isStale(flow: Flow, nowMs: Long, timeoutMs: Long, synOnlyTimeoutMs: Long): Boolean =
            isStale(
                flow.bytesIn,
                flow.bytesOut,
                flow.openedAtMs,
                flow.payloadAtMs,
                nowMs,
                flow.key.dport,
                timeoutMs,
                synOnlyTimeoutMs,
            )

        /** Sequence difference `a - b` as a signed offset (handles wrap). */
        internal fun seqDelta(a: Long, b: Long): Int = (a - b).toInt()

        /** DNS (53) and DNS over TLS (853): flows to these ports are never reaped as stale. */
        internal fun isResolverPort(port: Int): Boolean = port == DNS_TCP_PORT || port == DOT_TCP_PORT

        /** Header prepended to a flow's first payload: address type 0x01 (IPv4),
         *  the 2-byte port, then the 4-byte address. */
        internal fun socksHeader(ip: ByteArray, port: Int): ByteArray {
            // Seven bytes: ATYP, the port high byte first, then the address. Port 443 gives 0x01
            // 0x01 0xBB followed by the four address octets.
            val out = ByteArray(1 + 2 + 4)
            out[0] = 0x01 // ATYP_IPV4
            out[1] = (port shr 8).toByte()
            out[2] = port.toByte()
            ip.copyInto(out, 3)
            return out
        }

        private fun parseTcp(packet: ByteArray): Segment? {
            if (packet.size < 40) return null // 20 IP + 20 TCP minimum
            if ((packet[0].toInt() shr 4 and 0xF) != 4) return null
            if ((packet[9].toInt() and 0xFF) != 6) return null
            val ihl = (packet[0].toInt() and 0xF) * 4
            if (ihl < 20 || ihl + 20 > packet.size) return null
            val totalLen = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
            // A total length of 0 or one larger than the buffer falls back to the buffer size.
            val ipEnd = if (totalLen in 1..packet.size) totalLen else packet.size
            if (ipEnd < ihl + 20) return null // total length cannot cover even the bare IP+TCP headers
            // The high nibble counts 32-bit words, so 0x80 means a 32-byte TCP header.
            val dataOff = (packet[ihl + 12].toInt() and 0xFF shr 4) * 4
            if (dataOff < 20 || ihl + dataOff > ipEnd) return null
            val src = u32i(packet, 12)
            val dst = u32i(packet, 16)
            // Loopback traffic is not ours to handle.
            if (dst == 0x7F000001) return null
            val key = Key(src, u16(packet, ihl), dst, u16(packet, ihl + 2))
            val seq = u32l(packet, ihl + 4)
            val ack = u32l(packet, ihl + 8)
            val flags = packet[ihl + 13].toInt() and 0xFF
            val window = u16(packet, ihl + 14)
            // Payload ends at the IP total length, so trailing padding is ignored.
            val payload = if (ihl + dataOff < ipEnd) packet.copyOfRange(ihl + dataOff, ipEnd) else Empty
            // Options are walked to find TSval and the MD5 signature;
            // End-of-list or an impossible length ends the walk.
            var tsVal = -1L
            var md5 = false
            var o = ihl + 20
            while (o < ihl + dataOff) {
                val kind = packet[o].toInt() and 0xFF
                if (kind == 0) break
                if (kind == 1) {
                    o++
                    continue
                }
                // A length byte must exist inside the header before it is read.
                if (o + 1 >= ihl + dataOff) break
                val len = packet[o + 1].toInt() and 0xFF
                if (len < 2 || o + len > ihl + dataOff) break
                // A Timestamps option of any length other than 10 is ignored.
                if (kind == 8 && len == 10) tsVal = u32l(packet, o + 2)
                if (kind == 19) md5 = true // RFC 2385
                o += len
            }
            return Segment(key, seq, ack, flags, window, payload, packet[8].toInt() and 0xFF, tsVal, md5)
        }

        private fun u16(p: ByteArray, off: Int): Int =
            ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)

        private fun u32i(p: ByteArray, off: Int): Int =
            ((p[off].toInt() and 0xFF) shl 24) or ((p[off + 1].toInt() and 0xFF) shl 16) or
                ((p[off + 2].toInt() and 0xFF) shl 8) or (p[off + 3].toInt() and 0xFF)

        private fun u32l(p: ByteArray, off: Int): Long = u32i(p, off).toLong() and 0xFFFFFFFFL

        private fun put32(p: ByteArray, off: Int, v: Long) {
            p[off] = (v shr 24).toByte(); p[off + 1] = (v shr 16).toByte(); p[off + 2] = (v shr 8).toByte(); p[off + 3] = v.toByte()
        }

        // Sequence numbers are u32; all arithmetic wraps (RFC 793 §3.3).
        private fun add32(seq: Long, delta: Int): Long = (seq + delta) and 0xFFFFFFFFL

        private fun intToIp(v: Int): ByteArray =
            byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

        private fun ipString(ip: ByteArray): String =
            "${ip[0].toInt() and 0xFF}.${ip[1].toInt() and 0xFF}.${ip[2].toInt() and 0xFF}.${ip[3].toInt() and 0xFF}"
    }

    private val mutex = Mutex()
    /**
     * byKey and byConnId always hold the same flows. They are changed only under the mutex,
     * through onSyn, remove and clear.
     */
    private val byKey = HashMap<Key, Flow>()
    private val byConnId = HashMap<Int, Flow>()

    // IPv4 identification, wrapping 1..0xFFFF.
    private var ipId = 1

    private var logged = 0
    private var fakesLogged = 0

    // Start of our TCP timestamp clock.
    private val clock = TimeSource.Monotonic.markNow()

    /** Counters reported by [stats]. */
    @Volatile private var openFlows = 0

    @Volatile private var openedFlows = 0

    @Volatile private var refusedFlows = 0

    @Volatile private var resentBytes = 0L

    @Volatile private var fakeSegments = 0
}

package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.sync.Mutex

/**
 * Decides per UDP/443 destination whether outbound QUIC traffic is forwarded
 * into the tunnel or rejected at the TUN boundary with an ICMP
 * port-unreachable, so the HTTP/3 client falls back to TCP.
 *
 * Behaviour:
 *   - Every observed inbound UDP packet from `<serverIP, 443>` is treated
 *     as a "this endpoint speaks tunnel-UDP" signal and marks the
 *     destination `Supported`, clearing any `Unsupported` flag.
 *   - First outbound UDP/443 packet that looks like QUIC is forwarded;
 *     we mark the destination `Probing`.
 *   - Once a destination is `Supported`, its packets are forwarded.
 *   - If no reply arrives within `probeTimeoutMs`, the destination becomes
 *     `Unsupported` for `negativeTtlMs`; while it's `Unsupported` further
 *     QUIC packets are answered with an ICMP port-unreachable (TunReply).
 *
 * Thread-safety: state is guarded by a [Mutex] that is acquired by spinning
 * on `tryLock`, so the entry points are plain (non-suspending) calls.
 */
class Http3PathProbe(
    private val probeTimeoutMs: Long = PROBE_TIMEOUT_MS,
    private val negativeTtlMs: Long = NEGATIVE_TTL_MS,
    /**
     * When true, every outbound `UDP/443` packet is answered with
     * an ICMP port-unreachable and never forwarded. When false (default),
     * the upstream engine is allowed to negotiate QUIC unless this
     * destination has been marked `Unsupported` within [negativeTtlMs].
     */
    private val rejectQuicImmediately: Boolean = false,
) {

    private val mutex = Mutex()
    /**
     * Keys look like "4:a.b.c.d" or "6:" plus 32 hex digits, so every UDP/443 flow to one server
     * IP shares one state. Read and write it only inside locked.
     */
    private val entries: MutableMap<String, DestState> = HashMap()

    /** Outcome of [onOutbound]. */
    data class Outbound(
        /**
         * `true` if the original packet should still be forwarded into the
         * tunnel; `false` means the caller must drop it (the [tunReply] is
         * the only answer the app will get).
         */
        val forward: Boolean,
        /** ICMP port-unreachable bytes for the caller's TUN writer. */
        val tunReply: ByteArray? = null,
        /** Optional one-line diagnostic for the log. */
        val logLine: String? = null,
    )

    /**
     * Pass every observed inbound IP packet from the upstream here.
     * Cheap no-op for non-UDP/443 traffic.
     */
    fun observeInbound(packet: ByteArray) {
        // Any UDP packet from server port 443 counts, QUIC-looking or not. It overwrites Probing
        // too, so a reply before the timeout stops takeExpiredReplies from rejecting that server.
        val key = serverKey(packet, isOutbound = false) ?: return
        locked { entries[key] = DestState.Supported }
    }

    /**
     * Inspect an outbound IP packet. Returns `Outbound.forward = false`
     * when the packet should be dropped, either because QUIC is rejected
     * outright or because the destination is known to be `Unsupported`;
     * [Outbound.tunReply] then holds an ICMP port-unreachable wire packet
     * for the caller's TUN writer.
     */
    fun onOutbound(packet: ByteArray, nowMs: Long): Outbound {
        val parsed = parseUdpTo443(packet, isOutbound = true)
            ?: return FORWARD
        val key = parsed.key

        // This is checked before looksLikeQuic, so every UDP/443 packet is rejected here and the
        // map is never touched.
        if (rejectQuicImmediately) {
            return reject(packet, key)
        }

        // Non-QUIC UDP/443 is forwarded without creating any state.
        if (!looksLikeQuic(parsed.payload)) return FORWARD

        return locked {
            when (val state = entries[key]) {
                is DestState.Supported -> FORWARD
                is DestState.Unsupported -> {
                    // At nowMs == untilMs the cache counts as expired and a new probe starts.
                    if (nowMs < state.untilMs) {
                        reject(packet, key)
                    } else {
                        // Negative cache expired → re-probe.
                        entries[key] = DestState.Probing(nowMs, packet.sample())
                        FORWARD
                    }
                }
                is DestState.Probing -> {
                    // Example: a probe started at 1000 with the 2500 ms timeout flips at nowMs
                    // 3500, giving untilMs 3500 + 300000 = 303500.
                    if (nowMs - state.startedAtMs >= probeTimeoutMs) {
                        entries[key] = DestState.Unsupported(nowMs + negativeTtlMs)
                        reject(packet, key)
                    } else {
                        FORWARD
                    }
                }
                null -> {
                    // First QUIC packet — probe.
                    entries[key] = DestState.Probing(nowMs, packet.sample())
                    FORWARD
                }
            }
        }
    }

    /**
     * Finalises any probes that have outlived [probeTimeoutMs]:
     *   - destination flips to `Unsupported` for [negativeTtlMs];
     *   - the corresponding ICMP reply is built from the packet sample
     *     stored when the probe started.
     */
    fun takeExpiredReplies(nowMs: Long): List<ByteArray> = locked {
        val out = mutableListOf<ByteArray>()
        // Changes are collected and applied after the loop so the map is not written while it is
        // being iterated.
        val updates = mutableListOf<Pair<String, DestState>>()
        for ((key, state) in entries) {
            if (state is DestState.Probing &&
                (nowMs - state.startedAtMs) >= probeTimeoutMs
            ) {
                updates += key to DestState.Unsupported(nowMs + negativeTtlMs)
                // If no ICMP packet can be built, the state still flips to Unsupported; only the
                // reply is skipped.
                IcmpPackets.unreachable(state.sample, IcmpPackets.Kind.PortUnreachable)?.let {
                    out += it
                }
            }
        }
        for ((k, v) in updates) entries[k] = v
        out
    }

    /** Drop all cached state. */
    fun reset() { locked { entries.clear() } }

    // -- internal ------------------------------------------------------

    private class ParsedUdp(val key: String, val payload: ByteArray)

    private fun reject(packet: ByteArray, key: String): Outbound {
        val reply = IcmpPackets.unreachable(packet, IcmpPackets.Kind.PortUnreachable)
        return Outbound(
            forward = false,
            tunReply = reply,
            logLine = "[HTTP3] UDP/443 $key — ICMP reject, fallback to TCP " +
                "(no QUIC/DoQ on stealth)",
        )
    }

    /** Runs [block] holding [mutex], busy-waiting until the lock is free. */
    private inline fun <T> locked(block: () -> T): T {
        while (!mutex.tryLock()) {
        }
        try {
            return block()
        } finally {
            mutex.unlock()
        }
    }

    private sealed class DestState {
        data object Supported : DestState()
        data class Probing(val startedAtMs: Long, val sample: ByteArray) : DestState()
        data class Unsupported(val untilMs: Long) : DestState()
    }

    companion object {
        const val PROBE_TIMEOUT_MS: Long = 2500L
        /**
         * 5 * 60000 = 300000 ms, which is five minutes.
         */
        const val NEGATIVE_TTL_MS: Long = 5L * 60_000L

        private const val HTTP3_PORT: Int = 443
        private val FORWARD = Outbound(forward = true)

        /**
         * QUIC packets have the fixed bit `0x40` set in the first byte.
         * That's enough signal for our diagnostic gate.
         */
        internal fun looksLikeQuic(udpPayload: ByteArray): Boolean {
            if (udpPayload.isEmpty()) return false
            val firstByte = udpPayload[0].toInt() and 0xFF
            // Example: a first byte of 0xC3 has 0x40 set and counts as QUIC; 0x00 does not.
            return firstByte and 0x40 != 0
        }

        private fun ByteArray.sample(): ByteArray {
            // The stored copy is capped at 64 bytes; a shorter packet is copied whole.
            val n = minOf(size, 64)
            return copyOfRange(0, n)
        }

        // -- minimal v4/v6 packet inspection ---------------------------

        private fun parseUdpTo443(packet: ByteArray, isOutbound: Boolean): ParsedUdp? {
            val key = serverKey(packet, isOutbound) ?: return null
            val payload = udpPayload(packet) ?: return null
            return ParsedUdp(key, payload)
        }

        /** `4:<ip>` / `6:<ip>` of the server if its end of the flow is UDP port 443. */
        internal fun serverKey(packet: ByteArray, isOutbound: Boolean): String? {
            if (packet.isEmpty()) return null
            return when ((packet[0].toInt() shr 4) and 0xF) {
                4 -> ipv4ServerKey(packet, isOutbound)
                6 -> ipv6ServerKey(packet, isOutbound)
                else -> null
            }
        }

        private fun ipv4ServerKey(packet: ByteArray, isOutbound: Boolean): String? {
            // 28 is the minimum IPv4 header (20 bytes) plus the UDP header (8 bytes).
            if (packet.size < 28) return null
            // Example: a first byte of 0x45 gives 5 * 4 = 20 header bytes. Values below 20 are
            // rejected.
            val ihl = (packet[0].toInt() and 0x0F) * 4
            if (ihl < 20 || packet.size < ihl + 8) return null
            if ((packet[9].toInt() and 0xFF) != 17) return null // 17 = UDP
            val sp = portAt(packet, ihl)
            val dp = portAt(packet, ihl + 2)
            val serverPort = if (isOutbound) dp else sp
            if (serverPort != HTTP3_PORT) return null
            // The source address is at offset 12 and the destination at 16. The server is the
            // destination on outbound packets and the source on inbound ones.
            val serverIp = if (isOutbound) ipv4(packet, 16) else ipv4(packet, 12)
            return "4:$serverIp"
        }

        private fun ipv6ServerKey(packet: ByteArray, isOutbound: Boolean): String? {
            // 48 is the fixed IPv6 header (40 bytes) plus the UDP header (8 bytes). Any extension
            // header makes the next-header check fail.
            if (packet.size < 48) return null
            // Next-Header byte at 6 — only common case is UDP w/o extension headers.
            if ((packet[6].toInt() and 0xFF) != 17) return null
            val sp = portAt(packet, 40)
            val dp = portAt(packet, 42)
            val serverPort = if (isOutbound) dp else sp
            if (serverPort != HTTP3_PORT) return null
            // The IPv6 source address is at offset 8 and the destination at 24.
            val serverIp = if (isOutbound) ipv6(packet, 24) else ipv6(packet, 8)
            return "6:$serverIp"
        }

        private fun udpPayload(packet: ByteArray): ByteArray? {
            val ver = (packet[0].toInt() shr 4) and 0xF
            val udpOff = when (ver) {
                4 -> {
                    val ihl = (packet[0].toInt() and 0x0F) * 4
                    if ((packet[9].toInt() and 0xFF) != 17) return null
                    ihl
                }
                6 -> {
                    if ((packet[6].toInt() and 0xFF) != 17) return null
                    40
                }
                else -> return null
            }
            if (packet.size < udpOff + 8) return null
            // The payload runs to the end of the array; the UDP length and IP length fields are
            // not consulted. It may be empty.
            return packet.copyOfRange(udpOff + 8, packet.size)
        }

        /**
         * Big-endian: the bytes 0x01 0xBB give 443.
         */
        private fun portAt(packet: ByteArray, offset: Int): Int =
            ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

        private fun ipv4(packet: ByteArray, off: Int): String =
            "${packet[off].toInt() and 0xFF}." +
            "${packet[off + 1].toInt() and 0xFF}." +
            "${packet[off + 2].toInt() and 0xFF}." +
            "${packet[off + 3].toInt() and 0xFF}"

        /** Lowercase hex without separators or `::` collapsing — stable map key. */
        private fun ipv6(packet: ByteArray, off: Int): String {
            // 16 bytes with two hex digits each always gives 32 characters, e.g. 0x0a becomes
            // "0a".
            val sb = StringBuilder(32)
            for (i in 0 until 16) {
                val b = packet[off + i].toInt() and 0xFF
                if (b < 0x10) sb.append('0')
                sb.append(b.toString(16))
            }
            return sb.toString()
        }
    }
}

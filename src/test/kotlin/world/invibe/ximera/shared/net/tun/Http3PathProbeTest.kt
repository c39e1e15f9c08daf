package world.invibe.ximera.shared.net.tun

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class Http3PathProbeTest {
    @Test
    fun quicWithoutReplyIsRejectedWithPortUnreachable() {
        val probe = Http3PathProbe()
        val quic = TunPackets.udp("142.250.1.1", 55000, 443, byteArrayOf(0xC3.toByte(), 0, 0, 0, 1))
        // The first QUIC packet is let through as a probe; no reply comes back within the timeout.
        assertTrue(probe.onOutbound(quic, nowMs = 1_000).forward)
        val icmp = probe.takeExpiredReplies(1_000 + Http3PathProbe.PROBE_TIMEOUT_MS).single()
        assertEquals(1, icmp[9].toInt(), "ICMP")
        assertEquals(3, icmp[20].toInt(), "destination unreachable")
        assertEquals(3, icmp[21].toInt(), "port unreachable")
        assertTrue(icmp.copyOfRange(28, 48).contentEquals(quic.copyOfRange(0, 20)), "quotes the QUIC packet")
        // Later packets to that server are refused at once.
        val later = probe.onOutbound(quic, nowMs = 5_000)
        assertFalse(later.forward)
        assertEquals(3, later.tunReply!![21].toInt())
    }
}

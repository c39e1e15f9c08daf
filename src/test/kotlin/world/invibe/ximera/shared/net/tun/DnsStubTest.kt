package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DnsStubTest {
    @Test
    fun aaaaQueryIsAnsweredLocallyWithNodata() {
        val query = TunPackets.udp("8.8.8.8", 50000, 53, TunPackets.dnsQuery(DnsAaaaFilter.TYPE_AAAA))
        val result = DnsPacketRewrite.process(query)
        assertTrue(result.packet.isEmpty(), "the query must not go on")
        val reply = result.tunReply!!
        // From the resolver asked back to the client's port, same id, QR set, NOERROR, no answers.
        assertEquals("8.8.8.8", reply.copyOfRange(12, 16).joinToString(".") { (it.toInt() and 0xFF).toString() })
        assertEquals(50000, TunPackets.u16(reply, 22))
        val dns = reply.copyOfRange(28, reply.size)
        assertEquals(0x1234, TunPackets.u16(dns, 0))
        assertEquals(0x8000, TunPackets.u16(dns, 2) and 0x800F)
        assertEquals(0, TunPackets.u16(dns, 6))
    }

    @Test
    fun failedLookupBecomesServfail() = runBlocking {
        // A loopback port with nothing listening: DoH and TCP both fail at once.
        val closed = ServerSocket(0).use { it.localPort }
        val saved = listOf(DnsOverHttps.ENDPOINTS_PROPERTY, DnsOverHttps.TCP_RESOLVERS_PROPERTY)
            .associateWith { System.getProperty(it) }
        System.setProperty(DnsOverHttps.ENDPOINTS_PROPERTY, "http://127.0.0.1:$closed/dns-query")
        System.setProperty(DnsOverHttps.TCP_RESOLVERS_PROPERTY, "127.0.0.1:$closed")
        try {
            // An A query passes the rewrite on to the stub, which resolves it through DnsOverHttps.
            val udp = TunPackets.udp("8.8.8.8", 50001, 53, TunPackets.dnsQuery(1))
            assertTrue(DnsPacketRewrite.process(udp).packet.contentEquals(udp))
            val lookup = DnsOverHttps.lookup(DnsUdpCodec.dnsPayload(udp)!!, dohEnabled = true)!!
            assertEquals(2, TunPackets.u16(lookup.packet, 2) and 0x000F, "SERVFAIL")
            assertTrue(lookup.via.startsWith("none"), lookup.via)
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }
}

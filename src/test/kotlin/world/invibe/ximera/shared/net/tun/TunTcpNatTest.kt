/*
 * Drives TunTcpNat with packets built by TunPackets, as a client on the TUN side would send them,
 * and reads the TCP replies it returns. The tests cover the handshake and the address header put
 * before the first data the exit gets. They also cover delivery of a large inbound body in batches
 * that client ACKs release, and dropping of data resent after a SYN. The last test checks that
 * checksum repair leaves a later IPv4 fragment's bytes as they were.
 */
package world.invibe.ximera.shared.net.tun

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TunTcpNatTest {
    @Test
    fun synGetsSynAckAndFirstPayloadCarriesTheAddressHeader() = runBlocking {
        // The lambda supplies the connection id, which comes back as l4.connId on forwarded data.
        val nat = TunTcpNat { 0x10000000 }
        val syn = nat.handleOutbound(TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1000, ack = 0, flags = 0x02))
        assertTrue(syn.consumed)
        val synAck = syn.tunReplies.single()
        assertEquals(0x12, synAck[20 + 13].toInt() and 0xFF, "SYN|ACK")
        // The SYN-ACK's acknowledgement number is read as two 16-bit halves at IP offset 28. It
        // must equal the SYN's seq plus one: 1000 + 1.
        assertEquals(1001L, TunPackets.u16(synAck, 28).toLong() shl 16 or TunPackets.u16(synAck, 30).toLong())

        val data = nat.handleOutbound(
            TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1001, ack = 0x20400001, flags = 0x18, payload = "GET /".toByteArray())
        )
        val l4 = data.l4!!
        assertEquals(0x10000000, l4.connId)
        // ATYP IPv4, port 80, 93.184.216.34, then the payload.
        assertEquals(listOf(1, 0, 80, 93, 184, 216, 34), l4.payload.take(7).map { it.toInt() and 0xFF })
        assertEquals("GET /", String(l4.payload, 7, l4.payload.size - 7))
        // The data segment is answered at once with a bare ACK (flag 0x10).
        assertEquals(0x10, data.tunReplies.single()[20 + 13].toInt() and 0xFF, "ACK")
    }

    @Test
    fun aDownloadLargerThanTheClientsWindowArrivesWholeAsItsAcksOpenTheWindow() = runBlocking {
        val nat = TunTcpNat { 0x10000000 }
        nat.handleOutbound(TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1000, ack = 0, flags = 0x02))
        nat.handleOutbound(
            TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1001, ack = 0x20400001, flags = 0x18, payload = "GET /".toByteArray())
        )
        val body = ByteArray(200_000) { it.toByte() }
        val received = ByteArrayOutputStream()
        // The client advertises 0xFFFF bytes past each ACK and acknowledges all it got in one ACK.
        var segments = nat.handleInbound(0x10000000, body)!!
        while (segments.isNotEmpty()) {
            val acked = received.size()
            for (p in segments) {
                // Each segment's seq number, at IP offset 24, must start exactly where the bytes
                // received so far end, so segments have no gap or overlap.
                val seq = TunPackets.u16(p, 24).toLong() shl 16 or TunPackets.u16(p, 26).toLong()
                assertEquals(0x20400001L + received.size(), seq)
                // Inbound segments are read as a 20-byte IP header plus a 20-byte TCP header,
                // followed by payload.
                received.write(p, 40, p.size - 40)
            }
            // No batch released by one ACK may exceed the 0xFFFF window that the client's packets
            // advertise.
            assertTrue(received.size() - acked <= 0xFFFF, "past the client's window")
            val ack = TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1006, ack = 0x20400001L + received.size(), flags = 0x10)
            // Acknowledging everything received releases the next batch; an empty list ends the
            // loop.
            segments = nat.handleOutbound(ack).released
        }
        assertContentEquals(body, received.toByteArray())
    }

    @Test
    fun dataOnTheSynAndOnTheFinGoesToTheExitOnce() = runBlocking {
        val nat = TunTcpNat { 0x10000000 }
        val syn = nat.handleOutbound(TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1000, ack = 0, flags = 0x02, payload = "GET".toByteArray()))
        assertEquals("GET", String(syn.l4!!.payload, 7, 3))
        // The SYN-ACK acknowledges the SYN alone, so the client sends its data again.
        val resent = nat.handleOutbound(
            TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1001, ack = 0x20400001, flags = 0x18, payload = "GET".toByteArray())
        )
        // Bytes 1001 to 1003 were already forwarded with the SYN, so nothing goes to the exit.
        assertNull(resent.l4)
        val fin = nat.handleOutbound(
            TunPackets.tcp("93.184.216.34", 40000, 80, seq = 1004, ack = 0x20400001, flags = 0x19, payload = " /".toByteArray())
        )
        // Only the new bytes at seq 1004 reach the exit, with no address header in front.
        assertEquals(" /", String(fin.l4!!.payload))
    }

    @Test
    fun aLaterFragmentOfADatagramKeepsItsBytes() {
        val data = ByteArray(40) { it.toByte() }
        // Fragment offset 8: the bytes after the IP header are the datagram's, not a UDP header.
        val fragment = TunPackets.ipv4(17, "93.184.216.34", data).apply { this[7] = 1; data.copyInto(this, 20) }
        // ipv4 already ran fix once and treated these bytes as UDP, so the data was copied back
        // first. A second fix must then leave bytes 20 to 59 as given.
        assertContentEquals(data, Ipv4Checksums.fix(fragment).copyOfRange(20, 60))
    }
}

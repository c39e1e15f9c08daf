/*
 * Treats an inbound packet as useful only when it is IPv4 with a sane header length and either
 * holds a full 20-byte TCP header or is UDP with source or destination port 53. Everything else
 * returns false.
 */
package world.invibe.ximera.shared.net.tun

/** Cheap inbound packet usefulness check: IPv4 TCP, or UDP to/from port 53. */
internal object TunPacketClassify {
    fun isUsefulInbound(packet: ByteArray): Boolean {
        if (packet.size < 20) return false
        if ((packet[0].toInt() shr 4) and 0xF != 4) return false
        val proto = packet[9].toInt() and 0xFF
        val ihl = (packet[0].toInt() and 0xF) * 4
        if (ihl < 20 || packet.size < ihl) return false
        return when (proto) {
            6 -> packet.size >= ihl + 20 // TCP header
            17 -> {
                if (packet.size < ihl + 8) false else {
                    val srcPort = u16(packet, ihl)
                    val dstPort = u16(packet, ihl + 2)
                    srcPort == 53 || dstPort == 53
                }
            }
            else -> false
        }
    }

    /**
     * Reads a big-endian 16-bit value. Callers check the bounds first.
     */
    private fun u16(packet: ByteArray, off: Int): Int =
        ((packet[off].toInt() and 0xFF) shl 8) or (packet[off + 1].toInt() and 0xFF)
}

package world.invibe.ximera.shared.net.tun

/**
 * A running system-wide tunnel owned by the platform layer.
 */
interface SystemVpnSession {
    /** Feed one raw IP packet into the tunnel. */
    fun injectInbound(packet: ByteArray)
    /** Stop and close the tunnel. */
    fun close()

    /** Outbound packets over the session's lifetime; 0 unless overridden. */
    fun outboundPacketCount(): Int = 0

    /** Inbound packets over the session's lifetime; 0 unless overridden. */
    fun inboundPacketCount(): Int = 0

    /**
     * Inbound packets counted as useful; defaults to [inboundPacketCount].
     */
    fun inboundUsefulPacketCount(): Int = inboundPacketCount()

    /**
     * Deliver an inbound L4 payload for [connId]. Returns false when it was
     * not handled; the default handles nothing.
     */
    suspend fun onL4Inbound(connId: Int, data: ByteArray): Boolean = false

    /** Register a listener for tunnel freezes; ignored by default. */
    fun setOnTunnelFrozen(listener: (String) -> Unit) {}
}

/*
 * Pure tun-loop predicates: failures are reported only when connected, not updating and still
 * looping. A discovered host forces a rebuild when excluded or not in stealth full-tunnel mode.
 */
package world.invibe.ximera.shared.vpn

object AndroidTunLoopPolicy {
    fun shouldReportFailure(connected: Boolean, updatingTun: Boolean, loopStillActive: Boolean): Boolean =
        connected && !updatingTun && loopStillActive

    fun shouldRebuildForDiscoveredHost(stealthFullTunnel: Boolean, excluded: Boolean): Boolean =
        excluded || !stealthFullTunnel
}

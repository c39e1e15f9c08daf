package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.scanVpnAwarePackages

// Runs the VPN-aware package scan with the cache kept in VpnStateHolder.
internal class ScanVpnAwareAppsCall {
    /**
     * The cache is read from VpnStateHolder on every call, never held by this class.
     */
    suspend operator fun invoke(): VpnAwareScanResult = scanVpnAwarePackages(VpnStateHolder.vpnAwareScanCache())
}

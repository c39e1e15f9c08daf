package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.CoroutineScope
import world.invibe.ximera.shared.net.DataPlaneClient

/**
 * Desktop: starts the system tunnel through [WindowsTunEngine].
 */
fun startSystemVpnTunnel(
    dataPlane: DataPlaneClient,
    bypassIpv4: List<String>,
    scope: CoroutineScope,
): SystemVpnSession? = WindowsTunEngine.start(dataPlane, bypassIpv4, scope)

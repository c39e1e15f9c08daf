/*
 * Waits 8.5 seconds, then calls ConnectionHealer.finishSuccess only if still CONNECTED and the
 * session isn't healed.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.delay
import world.invibe.ximera.shared.vpn.ConnectionHealer

internal suspend fun healConnectionAfterDelay() {
    delay(8_500)
    if (VpnStateHolder.status.value == VpnStatus.CONNECTED && !ConnectionHealer.sessionHealed) {
        ConnectionHealer.finishSuccess()
    }
}

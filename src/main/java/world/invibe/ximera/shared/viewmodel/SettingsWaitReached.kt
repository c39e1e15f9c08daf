package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.flow.first
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

/**
 * Suspends until the first status the predicate accepts, then returns it. [sawConnecting] is
 * whether the tunnel was already connecting when the wait began.
 */
internal suspend fun settingsWaitReached(sawConnecting: Boolean): VpnStatus {
    // Sticky for this wait: set on the first connect progress and never cleared.
    var seen = sawConnecting
    return VpnStateHolder.status.first { status ->
        if (AndroidAlwaysOnSettingsPolicy.marksConnectProgress(status)) seen = true
        settingsWaitReachedPredicate(status, seen)
    }
}

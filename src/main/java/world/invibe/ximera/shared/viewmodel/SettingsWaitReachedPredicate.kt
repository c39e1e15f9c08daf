package world.invibe.ximera.shared.viewmodel

import kotlin.jvm.internal.Ref
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

/**
 * sawConnecting carries state across calls for one wait.
 */
internal fun settingsWaitReachedPredicate(status: VpnStatus, sawConnecting: Ref.BooleanRef): Boolean {
    // Sticky: it is set here and never cleared.
    if (AndroidAlwaysOnSettingsPolicy.marksConnectProgress(status)) sawConnecting.element = true
    return AndroidAlwaysOnSettingsPolicy.isTerminalForSettingsWait(status, sawConnecting.element)
}

package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

/**
 * sawConnecting is the caller's sticky state for one wait (see settingsWaitReached).
 */
internal fun settingsWaitReachedPredicate(status: VpnStatus, sawConnecting: Boolean): Boolean {
    return AndroidAlwaysOnSettingsPolicy.isTerminalForSettingsWait(status, sawConnecting)
}

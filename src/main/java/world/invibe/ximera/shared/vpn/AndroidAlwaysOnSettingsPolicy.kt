/*
 * Pure rules for the always-on settings flow: the screen opens at once only when CONNECTED. From
 * DISCONNECTED or ERROR a connect starts first. Waiting ends on CONNECTED, or on ERROR once
 * CONNECTING was seen, with a 90 s cap.
 */
package world.invibe.ximera.shared.vpn

import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * Settings always-on открываем сразу только при CONNECTED;
 * иначе ждём CONNECTED (или ERROR после CONNECTING).
 */
object AndroidAlwaysOnSettingsPolicy {
    const val CONNECT_TIMEOUT_MS: Long = 90_000L
    /**
     * The pause between reaching CONNECTED and opening the system settings.
     */
    const val SETTINGS_AFTER_CONNECT_DELAY_MS: Long = 500L

    fun canOpenSettingsImmediately(status: VpnStatus): Boolean = status == VpnStatus.CONNECTED

    fun shouldStartConnect(status: VpnStatus): Boolean =
        status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR

    fun marksConnectProgress(status: VpnStatus): Boolean =
        status == VpnStatus.CONNECTING || status == VpnStatus.CONNECTED

    fun isTerminalForSettingsWait(status: VpnStatus, sawConnecting: Boolean): Boolean =
        status == VpnStatus.CONNECTED || (status == VpnStatus.ERROR && sawConnecting)
}

/*
 * Reads back the installed state instead of assuming it from the requested value, and publishes
 * that state through the view model.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.setWindowsBackgroundServiceEnabled

// Toggles the Windows background service, re-reads whether it is installed
// and logs the outcome; always clears the busy flag afterwards.
internal class SetWindowsBackgroundServiceCall(
    private val enabled: Boolean,
    private val viewModel: VpnViewModel,
) {
    suspend operator fun invoke() {
        try {
            val ok = setWindowsBackgroundServiceEnabled(enabled)
            val nowOn = isWindowsBackgroundServiceInstalled()
            // Set from the read-back value, so the state shown matches the system even when the
            // change fails.
            viewModel._windowsBackgroundService.value = nowOn
            // A false ok always gives the warning, whatever the installed state.
            if (ok && nowOn) {
                ConnectionLog.i("VPN registered as a Windows background service")
            } else if (ok && !nowOn) {
                ConnectionLog.i("Windows background service removed")
            } else {
                ConnectionLog.w("Could not change Windows background service")
            }
        } finally {
            // Runs in finally, so an exception from either platform call still clears the flag;
            // the exception itself still propagates.
            viewModel._windowsBackgroundServiceBusy.value = false
        }
    }
}

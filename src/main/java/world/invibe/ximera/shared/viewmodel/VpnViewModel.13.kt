package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.isIgnoringBatteryOptimizations
import world.invibe.ximera.openVpnSystemSettings
import world.invibe.ximera.requestIgnoreBatteryOptimizations
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy
import world.invibe.ximera.shared.vpn.ConnectionHealer
import world.invibe.ximera.shared.vpn.HealOutcome

class VpnViewModel : ViewModel() {

    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _selectedServer   = MutableStateFlow<ServerInfo?>(null)
    private var client: XimeraClient? = null
    private var token: String? = null

    private val _showBatteryPrompt = MutableStateFlow(false)
    private val _showKillSwitchHelp = MutableStateFlow(false)
    private val _showAlwaysOnHelp = MutableStateFlow(false)
    private val _alwaysOnSettingsBusy = MutableStateFlow(false)
    private var pendingOpenSystemVpnSettings = false
    private var openSystemVpnSettingsJob: Job? = null

    fun unblockKillSwitch() {
        VpnStateHolder.setKillSwitchActive(false)
        setKillSwitchBlocking(false)
        // Clear the system proxy unless a tunnel is connected or connecting
        if (VpnStateHolder.status.value != VpnStatus.CONNECTED &&
            VpnStateHolder.status.value != VpnStatus.CONNECTING) {
            setSystemProxy(false)
        }
        ConnectionLog.i("Kill Switch unblocked")
    }

    fun dismissKillSwitchHelp() {
        _showKillSwitchHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun dismissAlwaysOnHelp() {
        _showAlwaysOnHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun openKillSwitchSystemSettings() {
        openSystemVpnSettingsAfterTunnel()
    }

    fun openAlwaysOnVpnSettings() {
        if (!isAndroidPlatform()) return
        // When the policy allows opening now, settings open at once and no connect or wait takes
        // place.
        if (AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(VpnStateHolder.status.value)) {
            _showAlwaysOnHelp.value = false
            openVpnSystemSettings()
            return
        }
        _showAlwaysOnHelp.value = true
        openSystemVpnSettingsAfterTunnel()
    }

    private fun cancelPendingSystemVpnSettingsOpen() {
        pendingOpenSystemVpnSettings = false
        openSystemVpnSettingsJob?.cancel()
        openSystemVpnSettingsJob = null
        _alwaysOnSettingsBusy.value = false
    }

    private fun openSystemVpnSettingsAfterTunnel() {
        if (!isAndroidPlatform()) return
        // Only one settings-open job runs at a time, so repeated taps are ignored while one is
        // pending.
        if (_alwaysOnSettingsBusy.value) return
        pendingOpenSystemVpnSettings = true
        openSystemVpnSettingsJob = viewModelScope.launch {
            _alwaysOnSettingsBusy.value = true
            try {
                val st = VpnStateHolder.status.value
                val needConnect = !AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(st)
                if (needConnect) {
                    if (AndroidAlwaysOnSettingsPolicy.shouldStartConnect(st)) {
                        val tok = token
                        // Without a token no connect is attempted, and the job ends without
                        // waiting or opening settings.
                        if (tok == null) {
                            ConnectionLog.w("Always-on settings: no token, not connecting")
                            return@launch
                        }
                        requestConnect("Connect so Android lists Ximera in VPN settings")
                    }
                    // Starts true if the tunnel was already connecting. Otherwise a DISCONNECTED
                    // or ERROR status still left over from before the connect request is not taken
                    // as the attempt's outcome.
                    var sawConnecting = st == VpnStatus.CONNECTING
                    // After 90 seconds with no settled state this yields null, which is handled
                    // like a failed connect, so the settings screen stays closed.
                    val reached = withTimeoutOrNull(90_000L) {
                        // Wait for the tunnel to settle; terminal states only count once connecting was seen
                        VpnStateHolder.status.first { status ->
                            if (status == VpnStatus.CONNECTING) sawConnecting = true
                            status == VpnStatus.CONNECTED ||
                                (sawConnecting && (status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR))
                        }
                    }
                    if (reached == VpnStatus.CONNECTED) {
                        // Short pause after CONNECTED before the system settings screen opens.
                        delay(500)
                    } else {
                        ConnectionLog.w(
                            "Always-on settings: VPN not connected, system settings not opened",
                        )
                        return@launch
                    }
                }
                // Dismissing either help dialog clears this flag, so the settings screen does not
                // open after the user has backed out during the wait.
                if (!pendingOpenSystemVpnSettings) return@launch
                _showAlwaysOnHelp.value = false
                _showKillSwitchHelp.value = false
                openVpnSystemSettings()
            } finally {
                _alwaysOnSettingsBusy.value = false
                pendingOpenSystemVpnSettings = false
            }
        }
    }

    fun maybePromptBatteryOptimization() {
        if (!isAndroidPlatform()) return
        // The prompt is shown at most once. If the app is already exempt, the prompt is marked as
        // shown without being displayed.
        if (VpnStateHolder.batteryPromptShown.value) return
        if (isIgnoringBatteryOptimizations()) {
            VpnStateHolder.setBatteryPromptShown(true)
            return
        }
        _showBatteryPrompt.value = true
    }

    fun dismissBatteryPrompt() {
        _showBatteryPrompt.value = false
        VpnStateHolder.setBatteryPromptShown(true)
    }

    fun acceptBatteryPrompt() {
        _showBatteryPrompt.value = false
        VpnStateHolder.setBatteryPromptShown(true)
        requestIgnoreBatteryOptimizations()
    }

    /** Settings → manual battery exemption; does nothing if already granted. */
    fun openBatteryOptimizationFromSettings() {
        if (isIgnoringBatteryOptimizations()) return
        requestIgnoreBatteryOptimizations()
    }

    fun isBatteryOptimizationExempt(): Boolean = isIgnoringBatteryOptimizations()

    private fun connect(token: String) {
        viewModelScope.launch {
            VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
            _errorMessage.value = null

            // The selected server wins. Otherwise the last address is used unless blank, and a
            // blank last address gives null.
            val preferred = _selectedServer.value?.address
                ?: VpnStateHolder.lastServerAddress.value.takeIf { it.isNotBlank() }
            when (ConnectionHealer.run { connectTunnel(token, preferred) }) {
                HealOutcome.CONNECTED -> {
                    VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
                    _errorMessage.value = null
                    // Runs as a child coroutine, so the CONNECTED status is published without
                    // waiting for the follow-up.
                    launch { connectedFollowUp() }
                }
                HealOutcome.CANCELLED -> {
                    client?.stop(); client = null
                    VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
                }
                HealOutcome.FAILED -> {
                    client = null
                    // Surface the disconnect reason as the error message.
                    _errorMessage.value = VpnStateHolder.disconnectReason.value
                    VpnStateHolder.updateStatus(VpnStatus.ERROR)
                }
            }
        }
    }

    private fun disconnect() {
        client?.stop()
        client = null
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

}

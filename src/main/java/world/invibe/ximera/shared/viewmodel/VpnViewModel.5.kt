package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.isWindowsBackgroundServiceInstalled

class VpnViewModel : ViewModel() {

    /**
     * Read once when the ViewModel is built, not re-checked afterwards.
     */
    private val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())
    private val _windowsBackgroundServiceBusy = MutableStateFlow(false)
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _vpnAwareScanning = MutableStateFlow(false)
    private val vpnAwareScanMutex = Mutex()

    // Traffic & speed
    val usedBytes: StateFlow<Long> = VpnStateHolder.usedBytes
    val trafficLimit: StateFlow<Long> = VpnStateHolder.trafficLimit
    fun refreshInstalledApps() {
        viewModelScope.launch {
            // Loading runs on IO, and both flows are then set back on the launching context. The
            // list is published before the labels, so a reader may briefly see the new list with
            // the old labels.
            val apps = withContext(Dispatchers.IO) { loadInstalledApps() }
            _installedApps.value = apps
            // Keyed by package name; if the same package appears twice, the last label wins.
            _appLabels.value = apps.associate { it.packageName to it.label }
        }
    }

    /**
     * Ignores the call while a change is still running or when the service is already in the
     * requested state. Busy is set before the launch, so a second tap in the meantime is dropped.
     * The work itself runs on the IO dispatcher.
     */
    fun setWindowsBackgroundService(enabled: Boolean) { if (_windowsBackgroundServiceBusy.value || _windowsBackgroundService.value == enabled) return; _windowsBackgroundServiceBusy.value = true; viewModelScope.launch(Dispatchers.IO) { runWindowsBackgroundService(enabled) } }

    fun scanVpnAwareApps() {
        // Off Android nothing is launched, and the scanning flag stays false.
        if (!isAndroidPlatform()) return
        viewModelScope.launch {
            // The mutex makes scans run one at a time: a second call waits for the first to finish
            // instead of overlapping it. The scanning flag is cleared in finally, so it also
            // resets when the scan throws.
            vpnAwareScanMutex.withLock {
                _vpnAwareScanning.value = true
                try {
                    val scan: VpnAwareScanResult = withContext(Dispatchers.IO) { scanVpnAwareAppsResult() }
                    VpnStateHolder.applyVpnAwareScan(scan)
                } catch (e: Exception) {
                    // A failed scan is ignored.
                } finally {
                    _vpnAwareScanning.value = false
                }
            }
        }
    }
    val sessionBytesUp: StateFlow<Long> = VpnStateHolder.sessionBytesUp
    val sessionBytesDown: StateFlow<Long> = VpnStateHolder.sessionBytesDown
    val trafficHistory: StateFlow<List<DailyTrafficBucket>> = VpnStateHolder.trafficHistory
    val speedDownBps: StateFlow<Long> = SpeedTelemetry.speedDownBps
    val speedUpBps: StateFlow<Long> = SpeedTelemetry.speedUpBps

    /** Récupère l'historique de trafic filtré par nombre de jours */
    fun trafficHistoryForDays(days: Int): List<DailyTrafficBucket> = VpnStateHolder.trafficHistoryForDays(days)

    /** Total trafic pour une période donnée */
    fun trafficHistoryTotalForDays(days: Int): Long = VpnStateHolder.trafficHistoryTotalForDays(days)

    val speedHistory: StateFlow<List<SpeedDataPoint>> = SpeedTelemetry.speedHistory
    val connectionDurationSec: StateFlow<Long> = SpeedTelemetry.connectionDurationSec

    val isDiagnosing: StateFlow<Boolean> = _isDiagnosing.asStateFlow()
    val diagnosticResults: StateFlow<List<DiagnosticStep>> = _diagnosticResults.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    private val _showAlwaysOnHelp: MutableStateFlow<Boolean>

    fun setLanguage(lang: String) {
        VpnStateHolder.setLanguage(lang)
    }

    fun setTheme(theme: String) {
        VpnStateHolder.setTheme(theme)
    }

    fun getEffectiveLanguage(): String = VpnStateHolder.getEffectiveLanguage()

    fun setRelayEnabled(enabled: Boolean) {
        VpnStateHolder.setRelayEnabled(enabled)
        // Relay changes the route, so pings are measured again.
        if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
            viewModelScope.launch { refreshPings(true) }
        }
    }

    fun setWhitelistRoutingEnabled(enabled: Boolean) {
        VpnStateHolder.setRelayEnabled(enabled)
    }

    fun setSplitTunnelingEnabled(enabled: Boolean) {
        VpnStateHolder.setSplitTunnelingEnabled(enabled)
    }

    fun setUseFragmentation(enabled: Boolean) {
        VpnStateHolder.setUseFragmentation(enabled)
    }

    fun setPreferredIpType(type: String) {
        VpnStateHolder.setPreferredIpType(type)
    }

    fun setKillSwitchEnabled(enabled: Boolean) {
        VpnStateHolder.setKillSwitchEnabled(enabled)
    }

    fun setAutoConnect(enabled: Boolean) {
        VpnStateHolder.setAutoConnect(enabled)
    }

    fun setAutoConnectOnBoot(enabled: Boolean) {
        VpnStateHolder.setAutoConnectOnBoot(enabled)
        // Help is shown only when enabling on Android; disabling never hides it here.
        if (enabled && isAndroidPlatform()) {
            _showAlwaysOnHelp.value = true
        }
    }

    fun setAutoSendCrashReports(enabled: Boolean) {
        VpnStateHolder.setAutoSendCrashReports(enabled)
    }

    fun setQsTileEnabled(enabled: Boolean) {
        VpnStateHolder.setQsTileEnabled(enabled)
    }

    fun setCustomDns(dns: String) {
        VpnStateHolder.setCustomDns(dns)
    }

    fun setDohEnabled(enabled: Boolean) {
        VpnStateHolder.setDohEnabled(enabled)
    }

    fun addExcludedApp(packageName: String) {
        VpnStateHolder.addExcludedApp(packageName)
    }

}

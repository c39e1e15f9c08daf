package world.invibe.ximera.shared.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.vpn.CatalogRefreshPolicy

@StabilityInferred(parameters = 0)
class VpnViewModel : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn = _isLoggedIn.asStateFlow()
    val errorMessage = _errorMessage.asStateFlow()
    val disconnectReason = VpnStateHolder.disconnectReason
    val availableServers = _availableServers.asStateFlow()
    val selectedServer = _selectedServer.asStateFlow()
    val vpnTrigger = _vpnTrigger.asStateFlow()
    val fullChainLatency = _fullChainLatency.asStateFlow()
    val testLogs = _testLogs.asStateFlow()
    val isTestingConnection = _isTestingConnection.asStateFlow()
    val isSpeedTesting = _isSpeedTesting.asStateFlow()
    val speedTestPhase = _speedTestPhase.asStateFlow()
    val liveSpeedMbps = _liveSpeedMbps.asStateFlow()
    val speedTestResult = _speedTestResult.asStateFlow()
    val circumventionInfo: String
    private var token: String? = null
    private var pingJob: Job? = null
    private var inboxJob: Job? = null
    /**
     * Read inside a launched coroutine, so the latest write must be visible across threads.
     */
    @Volatile
    private var lastCatalogFetchAtMs: Long = 0L

    val showBatteryPrompt: StateFlow<Boolean>
    val showKillSwitchHelp: StateFlow<Boolean>

    val showAlwaysOnHelp: StateFlow<Boolean>

    val alwaysOnSettingsBusy: StateFlow<Boolean>

    private var telegramBindWatch = false
    private var telegramBindWatchJob: Job? = null

    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    fun onAppForegroundStateChanged(isInForeground: Boolean) {
        AppForeground.setActive(isInForeground)
        if (isInForeground) {
            startPeriodicPings()
            scanVpnAwareApps()
            if (_isLoggedIn.value) {
                viewModelScope.launch {
                    if (CatalogRefreshPolicy.shouldFetchOnForeground(
                            lastCatalogFetchAtMs,
                            getNowMillis()
                        )
                    ) {
                        fetchServers()
                    }
                }
                refreshInbox()
                if (telegramBindWatch && !VpnStateHolder.telegramLinked.value) {
                    // Falls back to the saved token; a blank value skips the watch.
                    val access = (token ?: VpnStateHolder.savedToken.value).trim()
                    if (access.isNotBlank()) {
                        watchTelegramBindUntilLinked(access)
                    }
                }
            }
        } else {
            // Pings run only in the foreground; clearing the job lets the next resume start a
            // fresh one.
            pingJob?.cancel()
            pingJob = null
        }
    }

    fun refreshTelegramAccount() {
        val access = (token ?: VpnStateHolder.savedToken.value).trim()
        if (access.isBlank() || !_isLoggedIn.value) return
        if (telegramBindWatch && !VpnStateHolder.telegramLinked.value) {
            watchTelegramBindUntilLinked(access)
        } else if (VpnStateHolder.telegramLinked.value) {
            telegramBindWatch = false
            telegramBindWatchJob?.cancel()
        }
    }

    private fun watchTelegramBindUntilLinked(token: String) {
        // An active watch is left running rather than restarted, so repeated foreground or refresh
        // calls never stack pollers.
        if (telegramBindWatchJob?.isActive == true) return
        telegramBindWatchJob?.cancel()
        telegramBindWatchJob = viewModelScope.launch {
            try {
                // Polls at most 10 times, 2 s apart (about 20 s in all), and stops early once
                // logged out or linked.
                repeat(10) {
                    delay(2_000)
                    if (!_isLoggedIn.value || VpnStateHolder.telegramLinked.value) return@launch
                    // A failed status call is swallowed so one bad poll does not end the watch.
                    try {
                        callControlPlane<CatalogResponse> { client -> client.getTelegramStatus(token) }
                    } catch (_: Throwable) {
                    }
                }
            } finally {
                // Runs on finish, early return or cancellation, so the watch is not restarted on a
                // later resume unless the flag is set again.
                telegramBindWatch = false
            }
        }
    }

    private fun startInboxPolling() {
        if (!_isLoggedIn.value) return
        // Cancels any earlier loop so only one poller runs.
        inboxJob?.cancel()
        inboxJob = viewModelScope.launch {
            while (isActive) {
                // The first refresh happens at once, then every 30 s.
                refreshInbox()
                delay(30_000)
            }
        }
    }

    private fun stopInboxPolling() {
        inboxJob?.cancel()
        inboxJob = null
    }

}

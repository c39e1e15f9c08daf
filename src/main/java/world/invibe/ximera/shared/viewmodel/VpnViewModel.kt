/*
 * Exposes the VPN client's screen state and actions, re-exporting most flows from shared holders
 * (VpnStateHolder, AppInbox, ConnectionLog, SpeedTelemetry) and keeping the rest per instance.
 * Construction restores a cached session and calls loginWithToken. A successful login starts inbox
 * polling and fetchServers, which publishes availableServers, binds the selection and runs
 * refreshPings; ping results come back through applyPingToAddresses, which may re-pick the auto
 * location. Connecting never starts a tunnel directly: requestConnect writes a trigger string into
 * vpnTrigger, and the app container answers with connect or disconnect, then acknowledges through
 * vpnTriggered. The token field, two mutexes and several Job handles are the state that these
 * paths share.
 */
package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.network.selector.SelectorManager
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.DesktopLaunchFlags
import world.invibe.ximera.InboxNotificationReadAction
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.SystemUriHandler
import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls as platformControlPlaneUrls
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.getPlatform
import world.invibe.ximera.inboxNotificationLinks
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.isIgnoringBatteryOptimizations
import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.nowMillis
import world.invibe.ximera.openVpnSystemSettings
import world.invibe.ximera.requestIgnoreBatteryOptimizations
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.TelegramLinks
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.PingCacheEntry
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.protocol.RoutingSuggestion
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.TokenDevice
import world.invibe.ximera.shared.routing.RoutingSuggestionBuilder
import world.invibe.ximera.shared.routing.RoutingSuggestionDraft
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy
import world.invibe.ximera.shared.vpn.CatalogRefreshPolicy
import world.invibe.ximera.shared.vpn.ConnectionHealer
import world.invibe.ximera.shared.vpn.HealOutcome
import world.invibe.ximera.shared.viewmodel.measurePing as measureHostPing
import world.invibe.ximera.shared.viewmodel.refreshInstalledAppsList as loadInstalledApps

/**
 * Builds the list entry for a freshly fetched server while keeping what is already known about its
 * reachability. A ping on the previous entry wins over the cached one. Status is ONLINE when any
 * ping exists, OFFLINE when a result is known but has no ping, and PINGING otherwise. Example:
 * previous null and a cached entry with pingMs 42 gives ONLINE, ping 42, hasPingResult true. A
 * cached entry with null pingMs gives OFFLINE. No previous entry and no cache entry gives PINGING
 * with hasPingResult false.
 */
internal fun hydrateServerPing(
    info: ServerInfo,
    previous: ServerWithPing?,
    cached: PingCacheEntry?,
): ServerWithPing {
    val ping = previous?.ping ?: cached?.pingMs
    return ServerWithPing(
        info = info,
        ping = ping,
        status =
            when {
                ping != null -> ServerReachabilityStatus.ONLINE
                // A cache entry whose pingMs is null still counts as a result, so a server whose
                // last probe failed shows OFFLINE and not PINGING.
                previous?.hasPingResult == true || cached != null ->
                    ServerReachabilityStatus.OFFLINE
                else -> ServerReachabilityStatus.PINGING
            },
        hasPingResult = previous?.hasPingResult == true || cached != null,
    )
}

/**
 * True when any one of the three launch conditions holds. For example, (false, false, true) from a
 * background-service launch returns true even when the user's auto-connect setting is off.
 */
internal fun shouldAttemptAutoConnect(
    pendingElevation: Boolean,
    autoConnect: Boolean,
    backgroundService: Boolean,
): Boolean = pendingElevation || autoConnect || backgroundService

/**
 * Re-exported flows read the same shared holders in every instance, so their values outlive this
 * model. Flows backed by private MutableStateFlow fields start empty in each new instance: login
 * state, the server list, selection, tests and dialogs.
 */
class VpnViewModel : ViewModel() {

    // All state lives in VpnStateHolder. We just expose references.
    // Status + connection knobs
    val status = VpnStateHolder.status
    val relayEnabled = VpnStateHolder.relayEnabled
    val whitelistRoutingEnabled = VpnStateHolder.whitelistRoutingEnabled
    val splitTunnelingEnabled = VpnStateHolder.splitTunnelingEnabled
    val useFragmentation = VpnStateHolder.useFragmentation
    val preferredIpType = VpnStateHolder.preferredIpType
    val killSwitchEnabled = VpnStateHolder.killSwitchEnabled
    val isKillSwitchActive = VpnStateHolder.isKillSwitchActive
    val autoConnect = VpnStateHolder.autoConnect
    val autoSelectLocation = VpnStateHolder.autoSelectLocation
    val autoConnectOnBoot = VpnStateHolder.autoConnectOnBoot
    val autoSendCrashReports = VpnStateHolder.autoSendCrashReports

    // Settings
    val qsTileEnabled = VpnStateHolder.qsTileEnabled

    /** Windows: whether the background service is installed. */
    internal val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())
    /**
     * Read once when the model is constructed. Nothing in this class re-reads the installed state
     * afterwards.
     */
    val windowsBackgroundService = _windowsBackgroundService.asStateFlow()

    /** True while the background-service toggle is busy. */
    internal val _windowsBackgroundServiceBusy = MutableStateFlow(false)
    /**
     * setWindowsBackgroundService sets this before it launches the call and refuses further
     * requests while it is true.
     */
    val windowsBackgroundServiceBusy = _windowsBackgroundServiceBusy.asStateFlow()

    val customDns = VpnStateHolder.customDns
    val dohEnabled = VpnStateHolder.dohEnabled
    val excludedApps = VpnStateHolder.excludedApps
    /** Apps detected as VPN-aware. */
    val vpnAwareApps = VpnStateHolder.vpnAwareApps
    val excludedRoutes = VpnStateHolder.excludedRoutes

    // Auth
    val savedToken = VpnStateHolder.savedToken
    val telegramLinked = VpnStateHolder.telegramLinked
    // UI preferences
    val language = VpnStateHolder.language
    val theme = VpnStateHolder.theme

    // Inbox notifications (list, unread count, banner).
    val inboxItems = AppInbox.items
    val inboxUnread = AppInbox.unreadCount
    val inboxBanner = AppInbox.banner

    // Account devices
    private val _tokenDevices = MutableStateFlow<List<TokenDevice>>(emptyList())
    /**
     * Filled by refreshDevices. saveDeviceNote replaces single entries in place by deviceId.
     */
    val tokenDevices = _tokenDevices.asStateFlow()
    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading = _devicesLoading.asStateFlow()
    private val _devicesError = MutableStateFlow<String?>(null)
    /**
     * Holds the exception message of the last failed refreshDevices, which may itself be null. It
     * is cleared at the start of every refresh.
     */
    val devicesError = _devicesError.asStateFlow()
    /** True while a device customization note is being saved. */
    private val _deviceNoteSaving = MutableStateFlow(false)
    val deviceNoteSaving = _deviceNoteSaving.asStateFlow()

    // Logs & sessions
    val connectionLogs = ConnectionLog.entries
    val savedSessions = ConnectionLog.savedSessions

    /** File name of the session open in the logs dialog, or null (none). */
    private val _selectedSessionFileName = MutableStateFlow<String?>(null)
    val selectedSessionFileName = _selectedSessionFileName.asStateFlow()

    /** Cached log lines for the open session. */
    private val _selectedSessionLogs = MutableStateFlow<List<String>>(emptyList())
    /**
     * Blank lines are dropped when the file is read, so line counts differ from the file on disk.
     */
    val selectedSessionLogs = _selectedSessionLogs.asStateFlow()

    // Bug report submission state.
    private val _bugReportState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    /**
     * Moves Idle → Sending → Success or Error in sendBugReport, and goes back to Idle only through
     * resetBugReportState.
     */
    val bugReportState = _bugReportState.asStateFlow()

    /** State of the "suggest routing settings" submission. */
    private val _routingSuggestionState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    /**
     * Reuses BugReportState. While it is Sending, both new submissions and resets are ignored.
     */
    val routingSuggestionState = _routingSuggestionState.asStateFlow()

    // Split tunneling
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps = _installedApps.asStateFlow()
    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Maps package name to display label. It is rebuilt with each refreshInstalledApps, and if a
     * package name appears twice the later label wins. buildRoutingSuggestion passes it along so
     * suggestions can carry readable names.
     */
    val appLabels = _appLabels.asStateFlow()

    /** True while a VPN-aware app scan is running. */
    private val _vpnAwareScanning = MutableStateFlow(false)
    val vpnAwareScanning = _vpnAwareScanning.asStateFlow()

    // Serialises VPN-aware app scans.
    private val vpnAwareScanMutex = Mutex()

    // Traffic
    val usedBytes = VpnStateHolder.usedBytes
    val trafficLimit = VpnStateHolder.trafficLimit

    /** Cumulative tx bytes (up) of the *current* session. */
    val sessionBytesUp = VpnStateHolder.sessionBytesUp

    /** Cumulative rx bytes (down) of the *current* session. */
    val sessionBytesDown = VpnStateHolder.sessionBytesDown

    /** Per-day traffic history. */
    val trafficHistory = VpnStateHolder.trafficHistory

    /** Live download/upload speed. */
    val speedDownBps = SpeedTelemetry.speedDownBps
    val speedUpBps = SpeedTelemetry.speedUpBps

    /** Rolling speed/duration series for the connection-graph screen. */
    val speedHistory = SpeedTelemetry.speedHistory
    val connectionDurationSec = SpeedTelemetry.connectionDurationSec

    // Diagnostics
    private val _isDiagnosing = MutableStateFlow(false)
    val isDiagnosing = _isDiagnosing.asStateFlow()

    private val _diagnosticResults = MutableStateFlow<List<DiagnosticStep>>(emptyList())
    val diagnosticResults = _diagnosticResults.asStateFlow()

    // Misc
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn = _isLoggedIn.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()
    // Disconnect reason, null when none.
    val disconnectReason = VpnStateHolder.disconnectReason
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    /**
     * Replaced as a whole list and never edited in place. fetchServersLocked, applyCachedCatalog,
     * refreshPings and applyPingToAddresses write it, and logout and rejectInvalidToken empty it.
     */
    val availableServers = _availableServers.asStateFlow()
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    /**
     * Holds the ServerInfo object, not just the address. bindSelectedFromCatalog swaps it for the
     * fresh object with the same address after each catalog update, so location and load stay
     * current.
     */
    val selectedServer = _selectedServer.asStateFlow()

    /** What last triggered the VPN, for the logs. */
    private val _vpnTrigger = MutableStateFlow<String?>(null)
    /**
     * Connection trigger. Null means nothing is pending, an empty string asks for a stop, and any
     * other value is the token, optionally followed by "|address:port:tcpPort" (built in
     * requestConnect).
     */
    val vpnTrigger = _vpnTrigger.asStateFlow()

    /** Most recent full-chain latency (ms). Null = untested/failed. */
    internal val _fullChainLatency = MutableStateFlow<Long?>(null)
    /**
     * Written only by the startFullChainLatencyMeasurement loop. The loop leaves it untouched
     * while the status is not CONNECTED.
     */
    val fullChainLatency = _fullChainLatency.asStateFlow()

    // Connection test
    private val _testLogs = MutableStateFlow<List<String>>(emptyList())
    val testLogs = _testLogs.asStateFlow()
    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection = _isTestingConnection.asStateFlow()

    // Speed test
    private val _isSpeedTesting = MutableStateFlow(false)
    val isSpeedTesting = _isSpeedTesting.asStateFlow()
    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)
    val speedTestPhase = _speedTestPhase.asStateFlow()
    /**
     * Internal, unlike the other speed-test flows. The download and upload progress listeners are
     * handed this view model.
     */
    internal val _liveSpeedMbps = MutableStateFlow(0.0)
    val liveSpeedMbps = _liveSpeedMbps.asStateFlow()
    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)
    val speedTestResult = _speedTestResult.asStateFlow()

    /** Speed-test server; the system property `ximera.speedtest.url` points it at another host. */
    private val speedTestBaseUrl: String
        get() = System.getProperty("ximera.speedtest.url", "https://speed.cloudflare.com").trimEnd('/')

    val circumventionInfo = """Ximera uses dynamic padding to randomize packet lengths, preventing size-based traffic analysis. 
It splits the first SOCKS5 payload chunk with a randomized jitter delay to bypass deep packet inspection (DPI) 
and employs zero-signature ChaCha20-Poly1305 encryption to mimic random noise.""".trimIndent()

    /**
     * This class only stops and clears this handle, in disconnect and in the CANCELLED and FAILED
     * outcomes of connect.
     */
    internal var client: XimeraClient? = null
    /**
     * The token this model treats as the active session. It is separate from the persisted
     * VpnStateHolder.savedToken. restoreSessionFromCache, a successful loginWithToken and login
     * set it; logout and rejectInvalidToken clear it. requestConnect and fetchServersLocked do
     * nothing while it is null.
     */
    private var token: String? = null

    /** Active ping loop. */
    private var pingJob: Job? = null

    /** Active inbox poll loop. */
    private var inboxJob: Job? = null
    /**
     * Cancelled and replaced each time startFullChainLatencyMeasurement runs, so only one latency
     * loop is active.
     */
    internal var fullChainLatencyJob: Job? = null

    /** Serialises ping passes. */
    private val pingMutex = Mutex()

    /** Serialises server catalog fetches. */
    private val fetchServersMutex = Mutex()

    /** Time (ms) of the last server catalog fetch. */
    @Volatile
    private var lastCatalogFetchAtMs = 0L

    /** Per-server ping cache. */
    internal val pingCache: ServerPingCache = ServerPingCache.shared

    /** Token check cache. */
    private val tokenCheck: TokenCheckCache = TokenCheckCache.shared

    /** One-shot guard for the auto-connect attempt. */
    private var autoConnectAttempted = false

    /** Whether the "Disable battery optimization" prompt is shown. */
    private val _showBatteryPrompt = MutableStateFlow(false)
    /**
     * Raised only by maybePromptBatteryOptimization. Both ways of closing it persist
     * batteryPromptShown.
     */
    val showBatteryPrompt = _showBatteryPrompt.asStateFlow()

    /** Whether the Kill Switch explanation is shown. */
    private val _showKillSwitchHelp = MutableStateFlow(false)
    val showKillSwitchHelp = _showKillSwitchHelp.asStateFlow()

    /** Whether the "open system always-on settings?" confirmation is shown. */
    private val _showAlwaysOnHelp = MutableStateFlow(false)
    /**
     * Also raised by setAutoConnectOnBoot on Android, and while openAlwaysOnVpnSettings waits for
     * a tunnel.
     */
    val showAlwaysOnHelp = _showAlwaysOnHelp.asStateFlow()

    /** True while the system always-on settings are being opened. */
    private val _alwaysOnSettingsBusy = MutableStateFlow(false)
    /**
     * Guards openSystemVpnSettingsAfterTunnel against a second concurrent wait. The job's finally
     * block always clears it.
     */
    val alwaysOnSettingsBusy: StateFlow<Boolean> = _alwaysOnSettingsBusy.asStateFlow()

    /** Pending request to open the system VPN settings. */
    private var pendingOpenSystemVpnSettings = false

    /** Job that opens the system VPN settings. */
    private var openSystemVpnSettingsJob: Job? = null

    // Telegram bind watch flag and its job.
    private var telegramBindWatch = false
    /**
     * At most one watch job runs; watchTelegramBindUntilLinked returns early while the current one
     * is active.
     */
    private var telegramBindWatchJob: Job? = null

    val logsDirectory: String
        get() = ConnectionLog.logsDirectory

    /**
     * Every control-plane call builds a new ControlPlaneClient from this list, so a changed list
     * takes effect on the next call.
     */
    internal fun controlPlaneUrls(): List<String> = platformControlPlaneUrls

    /**
     * Runs block once. A guest-token error or an HTTP response error propagates unchanged. Any
     * other exception is logged, the bootstrap channels are refreshed, the pinned working URL is
     * reset, and block runs exactly once more with a new client. An exception from that second
     * attempt reaches the caller.
     */
    private suspend fun <T> callControlPlane(block: suspend (ControlPlaneClient) -> T): T {
        return try {
            block(ControlPlaneClient(controlPlaneUrls()))
        } catch (e: GuestTokenException) {
            // Token failures are passed on without a bootstrap refresh.
            throw e
        } catch (e: ResponseException) {
            // HTTP-level error: the server answered, so pass it on unchanged.
            throw e
        } catch (e: Exception) {
            // Any other failure: refresh bootstrap once and retry the same call.
            ConnectionLog.w("CP failed, refreshing bootstrap: ${e.message}")
            // The refresh and the reset come before the retry, so the second attempt does not
            // reuse the URL pinned by the failed one.
            BootstrapChannels.refresh()
            ControlPlaneClient.resetWorkingUrl()
            block(ControlPlaneClient(controlPlaneUrls()))
        }
    }

    /**
     * Order matters here. The pinned URL is reset before any control-plane call, and the app list
     * and VPN-aware scan start at once. The bootstrap refresh runs in the background without
     * blocking the token restore below.
     */
    init {
        // Start without a pinned control-plane URL.
        ControlPlaneClient.resetWorkingUrl()
        ConnectionFailureReporter.start()
        refreshInstalledApps()
        scanVpnAwareApps()
        viewModelScope.launch { refreshBootstrapChannels() }

        // Restore a saved token's session from the validation cache, or drop it.
        val token = VpnStateHolder.savedToken.value
        if (token.isNotEmpty()) {
            val cachedValidation = tokenCheck.get(token)
            // When the cached check allows it, the session is shown as logged in at once and then
            // revalidated by loginWithToken. Otherwise rejectInvalidToken clears the in-memory
            // session but leaves the stored token as it is.
            if (TokenCheckCache.shouldRestoreSession(token, cachedValidation)) {
                restoreSessionFromCache(token)
                loginWithToken(token)
            } else {
                rejectInvalidToken()
            }
        }

        // Follow the connection status for the lifetime of the model.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; VpnStatusCollector receives every status
            // emission.
            status.collect(VpnStatusCollector(this@VpnViewModel))
        }
    }

    /**
     * Reads the session file synchronously on the caller's thread. A null name closes the view and
     * drops the cached lines.
     */
    fun selectSession(fileName: String?) {
        _selectedSessionFileName.value = fileName
        if (fileName == null) {
            _selectedSessionLogs.value = emptyList()
        } else {
            val content = ConnectionLog.readSessionLog(fileName)
            _selectedSessionLogs.value = content.lines().filter { it.isNotBlank() }
        }
    }

    fun refreshSavedSessions() = ConnectionLog.refreshSavedSessions()

    fun openLogsFolder(): Boolean = ConnectionLog.openLogsFolder()

    fun deleteSession(fileName: String) {
        ConnectionLog.deleteSessionLog(fileName)
        // Closes the log view when the session being deleted is the one open in it.
        if (_selectedSessionFileName.value == fileName) selectSession(null)
    }

    fun resetBugReportState() { _bugReportState.value = BugReportState.Idle }

    /**
     * Sends the chosen session's log, or the in-memory entries joined by newlines when no session
     * is given. The contact is trimmed and sent as null when empty, the token only when not blank,
     * and sessionId falls back to the current session file. This path builds its client directly,
     * so there is no bootstrap retry.
     */
    fun sendBugReport(description: String, contact: String?, sessionFileName: String?) {
        viewModelScope.launch {
            _bugReportState.value = BugReportState.Sending
            try {
                val logsText = if (sessionFileName != null) {
                    ConnectionLog.readSessionLog(sessionFileName)
                } else {
                    ConnectionLog.entries.value.joinToString("\n")
                }
                val cp = ControlPlaneClient(controlPlaneUrls())
                val response = cp.sendFeedback(
                    FeedbackRequest(
                        description = description.trim(),
                        contact = contact?.trim()?.takeIf { it.isNotEmpty() },
                        logs = logsText,
                        platform = getPlatform().name,
                        appVersion = appVersionLabel,
                        hwid = getPlatform().hwid,
                        token = VpnStateHolder.savedToken.value.takeIf { it.isNotBlank() },
                        sessionId = sessionFileName ?: ConnectionLog.currentSessionFileName,
                    )
                )
                val reportId = response.reportId?.trim()?.takeIf { it.isNotEmpty() }
                // Only success together with a non-empty trimmed reportId counts. A success flag
                // without an id becomes Error, using the server message or the default text.
                if (response.success && reportId != null) {
                    _bugReportState.value = BugReportState.Success(reportId)
                } else {
                    _bugReportState.value = BugReportState.Error(
                        response.message?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Server did not accept the report"
                    )
                }
            } catch (e: Exception) {
                _bugReportState.value = BugReportState.Error(e.message ?: "Failed to send report")
            }
        }
    }

    fun resetRoutingSuggestionState() {
        // Ignored while Sending, so the dialog cannot return to Idle until the in-flight
        // submission reports its result.
        if (_routingSuggestionState.value is BugReportState.Sending) return
        _routingSuggestionState.value = BugReportState.Idle
    }

    /**
     * Snapshots the current exclusions and labels at call time. The timestamp is the current time
     * as an ISO-8601 instant string.
     */
    fun buildRoutingSuggestion(region: String): RoutingSuggestionDraft {
        return RoutingSuggestionBuilder.build(
            region,
            getPlatform().kind,
            appVersionLabel,
            VpnStateHolder.excludedApps.value,
            VpnStateHolder.excludedRoutes.value,
            _appLabels.value,
            Instant.fromEpochMilliseconds(nowMillis).toString(),
        )
    }

    fun sendRoutingSuggestion(suggestion: RoutingSuggestion) {
        // Sending is set synchronously before the coroutine starts, so a second tap arriving in
        // the meantime is rejected.
        if (_routingSuggestionState.value is BugReportState.Sending) return
        _routingSuggestionState.value = BugReportState.Sending
        viewModelScope.launch {
            _routingSuggestionState.value = try {
                val cp = ControlPlaneClient(controlPlaneUrls())
                val resp = cp.sendFeedback(RoutingSuggestionBuilder.feedbackRequest(suggestion))
                ConnectionLog.i("Routing suggestion sent (reportId=${resp.reportId})")
                // A missing reportId still counts as Success, with an empty id.
                BugReportState.Success(resp.reportId.orEmpty())
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation ends the coroutine instead of being recorded
                // as an Error state.
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("Routing suggestion failed: ${e.message}")
                BugReportState.Error(e.message ?: "Failed to send")
            }
        }
    }

    fun clearConnectionLogs() = ConnectionLog.clear()

    fun refreshInstalledApps() {
        viewModelScope.launch {
            // The list is loaded on the IO dispatcher and published back on the launching
            // dispatcher. Labels are rebuilt from the same snapshot, so the two flows stay
            // consistent.
            val apps = withContext(Dispatchers.IO) { loadInstalledApps() }
            _installedApps.value = apps
            _appLabels.value = apps.associate { it.packageName to it.label }
        }
    }

    /**
     * Does nothing while a toggle is busy or when the requested state already holds. Busy is set
     * before the IO launch, so a rapid repeat is refused.
     */
    fun setWindowsBackgroundService(enabled: Boolean) { if (_windowsBackgroundServiceBusy.value || _windowsBackgroundService.value == enabled) return; _windowsBackgroundServiceBusy.value = true; viewModelScope.launch(Dispatchers.IO) { SetWindowsBackgroundServiceCall(enabled, this@VpnViewModel)() } }

    /**
     * Runs on Android only. Concurrent calls queue on the mutex rather than being dropped, so each
     * call does a full scan in turn. A failed scan leaves the previous results in place, and the
     * scanning flag is reset in every case.
     */
    fun scanVpnAwareApps() {
        if (!isAndroidPlatform()) return
        viewModelScope.launch {
            vpnAwareScanMutex.withLock {
                _vpnAwareScanning.value = true
                try {
                    val scan: VpnAwareScanResult = withContext(Dispatchers.IO) { ScanVpnAwareAppsCall()() }
                    VpnStateHolder.applyVpnAwareScan(scan)
                } catch (e: Exception) {
                    // A failed scan is ignored.
                } finally {
                    _vpnAwareScanning.value = false
                }
            }
        }
    }

    /** Récupère l'historique de trafic filtré par nombre de jours */
    fun trafficHistoryForDays(days: Int): List<DailyTrafficBucket> = VpnStateHolder.trafficHistoryForDays(days)

    /** Total trafic pour une période donnée */
    fun trafficHistoryTotalForDays(days: Int): Long = VpnStateHolder.trafficHistoryTotalForDays(days)

    fun setLanguage(lang: String) {
        VpnStateHolder.setLanguage(lang)
    }

    fun setTheme(theme: String) {
        VpnStateHolder.setTheme(theme)
    }

    fun getEffectiveLanguage(): String = VpnStateHolder.getEffectiveLanguage()

    /**
     * Forced re-ping: both the ping cache lookups and the endpoint keys take the relay flag, so
     * results from the other mode do not apply.
     */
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
        // On Android, enabling boot auto-connect also shows the always-on explanation.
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

    /**
     * Removes a package from the excluded apps.
     */
    fun removeExcludedApp(packageName: String) {
        VpnStateHolder.removeExcludedApp(packageName)
    }

    /**
     * Full replace of excluded apps.
     */
    fun setExcludedApps(apps: List<String>) {
        VpnStateHolder.setExcludedApps(apps)
    }

    fun addExcludedRoute(route: String) {
        VpnStateHolder.addExcludedRoute(route)
    }

    fun removeExcludedRoute(route: String) {
        VpnStateHolder.removeExcludedRoute(route)
    }

    // Login with token - validates it against the control plane catalog
    fun loginWithToken(inputToken: String) {
        // If the cache allows, the session is restored optimistically first. The token is then
        // saved and checked against the control plane. A catalog that is not a guest catalog
        // completes the login. Failures split into hard auth failures and everything else (usually
        // network), and each restores state differently.
        viewModelScope.launch {
            _errorMessage.value = null
            // Drops any pinned control-plane URL, so a login always starts from the full URL list.
            ControlPlaneClient.resetWorkingUrl()
            val previousToken = VpnStateHolder.savedToken.value
            val cachedValidation = tokenCheck.get(inputToken)
            val useOptimisticLogin = TokenCheckCache.shouldSkipLoginScreen(inputToken, cachedValidation)

            if (useOptimisticLogin) {
                restoreSessionFromCache(inputToken)
            }

            try {
                // The stored token is switched before the check. Both failure paths below may
                // switch it back to previousToken.
                VpnStateHolder.setToken(inputToken)
                val catalog = callControlPlane { it.loginWithTokenCatalog(inputToken) }
                // A guest catalog is turned into GuestTokenException, so it goes through the same
                // hard-failure handling as a rejected token.
                if (catalog.guest) {
                    throw GuestTokenException()
                }
                token = inputToken
                tokenCheck.put(inputToken, true)
                _isLoggedIn.value = true
                startInboxPolling()
                // The server refresh runs as a child coroutine, and auto-connect is attempted
                // without waiting for it. The connect path then uses whatever selection exists at
                // that moment.
                launch { refreshServersAfterTokenLogin() }
                maybeAutoConnectOnLaunch()
            } catch (e: Exception) {
                // Hard failure. If a different, non-empty token was stored before, it is put back
                // and the rejected token is not cached. Example: stored "A", input "B" rejected →
                // the store goes back to "A". Otherwise the input is cached as invalid and the
                // session is cleared.
                if (isHardAuthFailure(e)) {
                    // Fall back to the previously saved token when there was one
                    if (previousToken != inputToken && previousToken.isNotEmpty()) {
                        VpnStateHolder.setToken(previousToken)
                    } else {
                        tokenCheck.put(inputToken, false)
                        rejectInvalidToken()
                    }
                    _errorMessage.value = formatAuthError(e)
                    return@launch
                }
                // Soft failure. The stored token is restored. If a session already exists
                // (optimistic or earlier), it is kept, servers are refreshed and auto-connect may
                // proceed; otherwise only an error is shown.
                if (previousToken != inputToken) {
                    VpnStateHolder.setToken(previousToken)
                }
                if (_isLoggedIn.value) {
                    ConnectionLog.w("Token recheck failed (network): ${e.message}")
                    launch { refreshServersAfterFailedTokenRecheck(this@VpnViewModel) }
                    maybeAutoConnectOnLaunch()
                } else {
                    _errorMessage.value = formatAuthError(e)
                }
            }
        }
    }

    /**
     * Maps a login exception to user text. Example: a ResponseException with status 403 gives
     * "Invalid token". A message containing "Unable to resolve host" gives the network hint. A
     * message "boom" gives "Authentication failed: boom".
     */
    private fun formatAuthError(e: Exception): String = when {
        e is GuestTokenException -> e.message ?: "Guest tokens cannot authenticate"
        e is ResponseException &&
            (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden) ->
            "Invalid token"
        else -> {
            val message = e.message.orEmpty()
            when {
                message.contains("Guest tokens cannot authenticate", ignoreCase = true) ->
                    "Guest tokens cannot authenticate"
                message.contains("Invalid token", ignoreCase = true) -> "Invalid token"
                isNetworkError(message) -> "Cannot reach control plane. Check your network connection."
                else -> "Authentication failed: $message"
            }
        }
    }

    /**
     * Case-insensitive substring test on the exception message. Any message containing "connect"
     * matches, so the result depends only on the wording.
     */
    private fun isNetworkError(message: String): Boolean =
        message.contains("connect", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ||
            message.contains("network", ignoreCase = true) ||
            message.contains("Failed to connect", ignoreCase = true) ||
            message.contains("Unable to resolve", ignoreCase = true) ||
            message.contains("EHOSTUNREACH", ignoreCase = true) ||
            message.contains("ECONNREFUSED", ignoreCase = true)

    /**
     * Clears the token cache for every token, not just the current one, and empties the stored
     * token. If a tunnel is up or coming up, the healer is cancelled and an empty trigger asks the
     * container to stop.
     */
    fun logout() {
        token = null
        tokenCheck.clear()
        VpnStateHolder.setToken("")

        _isLoggedIn.value = false
        stopInboxPolling()
        AppInbox.clear()
        _availableServers.value = emptyList()
        _selectedServer.value = null

        val status = VpnStateHolder.status.value
        if (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING) {
            ConnectionHealer.cancel()
            _vpnTrigger.value = ""
        }
    }

    /** Opens the Telegram bot via [openUri], requesting a bind ticket for [tokenForBind] when it is not linked yet. */
    fun openTelegramBot(
        openUri: (String) -> Unit,
        tokenForBind: String,
    ) {
        // The token is trimmed first. A blank token skips the ticket request and opens the plain
        // bot link.
        val tokenValue = tokenForBind.trim()
        viewModelScope.launch {
            _errorMessage.value = null
            // No ticket is needed when the trimmed token is the stored one and it is already
            // linked.
            val skipBind = tokenValue.isNotEmpty() &&
                tokenValue == VpnStateHolder.savedToken.value &&
                VpnStateHolder.telegramLinked.value
            if (tokenValue.isNotEmpty() && !skipBind) {
            try {
                val ticket = callControlPlane { it.openTelegramBotTicket(tokenValue) }
                // An unlinked ticket arms the bind watch. It is then resumed on foreground or by
                // refreshTelegramAccount until the account is linked.
                if (ticket.linked) {
                    VpnStateHolder.setTelegramLinked(true, tokenValue)
                    telegramBindWatch = false
                } else {
                    telegramBindWatch = true
                }
                // A blank bot username from the server is replaced by a fixed one before the link
                // is built.
                val bot = ticket.botUsername.ifBlank { "ExampleHelper" }
                val uri = TelegramLinks.resolveOpenUrl(
                    ticketUrl = ticket.url,
                    username = bot,
                    code = ticket.code,
                )
                // When no URL can be built, nothing is opened and an error is shown.
                if (uri.isEmpty()) {
                    _errorMessage.value = "Telegram bot is not configured. Set telegram.botUsername on Control Plane."
                    return@launch
                }
                openUri(uri)
                return@launch
            } catch (e: Exception) {
                // A hard auth failure opens nothing. Any other failure still opens the plain bot
                // link, if one can be built, and also shows the error.
                if (isHardAuthFailure(e)) {
                    _errorMessage.value = formatAuthError(e)
                    return@launch
                }
                val deepLink = TelegramLinks.botUrl("ExampleHelper")
                if (deepLink.isNotEmpty()) openUri(deepLink)
                _errorMessage.value = formatAuthError(e)
                return@launch
            }
            }
            // Reached when the token is blank or binding was skipped.
            val deepLink = TelegramLinks.botUrl("ExampleHelper")
            if (deepLink.isEmpty()) {
                _errorMessage.value = "Telegram bot is not configured. Ask support for the bot username."
                return@launch
            }
            openUri(deepLink)
        }
    }

    /**
     * Same cleanup as logout, except that the stored token and the token check cache are left as
     * they are.
     */
    private fun rejectInvalidToken() {
        token = null
        _isLoggedIn.value = false
        stopInboxPolling()
        AppInbox.clear()
        _availableServers.value = emptyList()
        _selectedServer.value = null

        val status = VpnStateHolder.status.value
        if (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING) {
            ConnectionHealer.cancel()
            _vpnTrigger.value = ""
        }
    }

    /**
     * Marks the session as logged in before any server confirmation. Servers come from the cache,
     * and inbox polling starts.
     */
    private fun restoreSessionFromCache(sessionToken: String) {
        token = sessionToken
        _isLoggedIn.value = true
        applyCachedCatalog()
        startInboxPolling()
    }

    private fun applyCachedCatalog() {
        // An existing list is never overwritten, so a cache restore cannot replace live data.
        if (_availableServers.value.isNotEmpty()) return
        val relay = VpnStateHolder.relayEnabled.value
        val servers = EndpointDirectory.shared.cachedCatalog()
            .ifEmpty { ServerCatalog.mergeWithEmbedded(emptyList()) }
        if (servers.isEmpty()) return
        _availableServers.value = servers.map { server ->
            hydrateServerPing(
                info = server,
                previous = null,
                cached = pingCache.get(server, relay)
            )
        }
        bindSelectedFromCatalog()
    }

    /**
     * The status is null for non-HTTP exceptions. The decision itself belongs to TokenCheckCache,
     * based on the guest flag, status and message.
     */
    private fun isHardAuthFailure(e: Exception): Boolean {
        val statusValue = (e as? ResponseException)?.response?.status?.value
        return TokenCheckCache.isHardAuthFailure(e is GuestTokenException, statusValue, e.message)
    }

    /**
     * Moving to the background only stops the ping loop; inbox polling and the latency loop keep
     * running. Moving to the foreground restarts pings and the app scan. When logged in, it also
     * may fetch the catalog, refreshes the inbox and resumes any Telegram bind watch.
     */
    fun onAppForegroundStateChanged(isInForeground: Boolean) {
        AppForeground.active = isInForeground
        if (isInForeground) {
            startPeriodicPings()
            scanVpnAwareApps()
            if (_isLoggedIn.value) {
                viewModelScope.launch {
                    // Throttled by CatalogRefreshPolicy. Example: last fetch at 100_000 ms and now
                    // 150_000 ms gives 50 s, under the 60 s minimum, so no fetch. A zero timestamp
                    // always fetches.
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
                    // The in-memory token is preferred, with the stored token as a fallback; both
                    // are trimmed.
                    val access = (token ?: VpnStateHolder.savedToken.value).trim()
                    if (access.isNotBlank()) {
                        watchTelegramBindUntilLinked(access)
                    }
                }
            }
        } else {
            pingJob?.cancel()
            pingJob = null
        }
    }

    fun refreshTelegramAccount() {
        val access = (token ?: VpnStateHolder.savedToken.value).trim()
        // Needs a non-blank token and an active session. Once linked, the watch flag is cleared
        // and any running watch is cancelled.
        if (access.isBlank() || !_isLoggedIn.value) return
        if (telegramBindWatch && !VpnStateHolder.telegramLinked.value) {
            watchTelegramBindUntilLinked(access)
        } else if (VpnStateHolder.telegramLinked.value) {
            telegramBindWatch = false
            telegramBindWatchJob?.cancel()
        }
    }

    /**
     * Does not start a second watch while one is running. It polls the catalog up to 10 times, 2 s
     * apart (about 20 s), and stops early on logout or once linked. Results and errors of each
     * poll are discarded, and this loop never sets the linked flag itself. The finally block
     * disarms the watch, even when the job is cancelled.
     */
    private fun watchTelegramBindUntilLinked(token: String) {
        if (telegramBindWatchJob?.isActive == true) return
        telegramBindWatchJob?.cancel()
        telegramBindWatchJob = viewModelScope.launch {
            try {
                repeat(10) {
                    delay(2_000)
                    if (!_isLoggedIn.value || VpnStateHolder.telegramLinked.value) return@launch
                    try {
                        callControlPlane<CatalogResponse> { client -> fetchTelegramCatalog(client, token) }
                    } catch (_: Throwable) {
                    }
                }
            } finally {
                telegramBindWatch = false
            }
        }
    }

    /**
     * Only while logged in. The previous loop is cancelled first, so restarting never doubles
     * polling. The first refresh runs immediately, then every 30 s; refreshInbox launches its own
     * coroutine, so the loop does not wait for the fetch.
     */
    private fun startInboxPolling() {
        if (!_isLoggedIn.value) return
        inboxJob?.cancel()
        inboxJob = viewModelScope.launch {
            while (isActive) {
                refreshInbox()
                delay(30_000)
            }
        }
    }

    private fun stopInboxPolling() {
        inboxJob?.cancel()
        inboxJob = null
    }

    fun refreshInbox() {
        // Uses the stored token, not the in-memory one. Failures are only logged.
        val access = VpnStateHolder.savedToken.value
        if (access.isNotBlank() && _isLoggedIn.value) {
            viewModelScope.launch {
                try {
                    val res = callControlPlane { refreshInboxFetch(access, it) }
                    AppInbox.applyPoll(res.notifications, res.unread)
                } catch (e: Exception) {
                    ConnectionLog.w("Inbox poll failed: ${e.message}")
                }
            }
        }
    }

    /** Mark notifications as read locally, then acknowledge them on the server (best-effort). */
    fun markInboxRead(ids: List<Long>) {
        // The local mark comes first, so the UI updates even when no token is available or the
        // server ack fails.
        if (ids.isEmpty()) return
        AppInbox.markReadLocal(ids)
        val access = VpnStateHolder.savedToken.value
        if (access.isBlank()) return
        viewModelScope.launch {
            try {
                callControlPlane { it.markInboxReadAck(access, ids) }
            } catch (e: Exception) {
                ConnectionLog.w("Inbox ack failed: ${e.message}")
            }
        }
    }

    /** Hide the banner and mark it read if it was unread. */
    fun dismissInboxBanner() {
        // The banner is read before dismissing, because dismissing clears it.
        val current = AppInbox.banner.value
        AppInbox.dismissBanner()
        if (current != null && !current.read) markInboxRead(listOf(current.id))
    }

    /** Hide the banner without marking it read. */
    fun hideInboxBanner() {
        AppInbox.dismissBanner()
    }

    /** Mark [notice] read and open its first link with the desktop browser. */
    fun openInboxLink(notice: InboxNotification) {
        InboxNotificationReadAction(notice, this)()
        // A notice without a link is only marked read.
        val url = inboxNotificationLinks(notice.body).firstOrNull()?.url ?: return
        SystemUriHandler.openUri(url)
    }

    /** Local device id. */
    fun currentDeviceId(): String = currentDeviceInfo().deviceId

    /** Pull this account's authorized devices. */
    fun refreshDevices() {
        val access = VpnStateHolder.savedToken.value
        // Needs a stored token and an active session. Loading is set for the whole call, and the
        // error is cleared at the start.
        if (access.isBlank() || !_isLoggedIn.value) return
        viewModelScope.launch {
            _devicesLoading.value = true
            _devicesError.value = null
            try {
                val res = callControlPlane { it.refreshDevicesResponse(access) }
                _tokenDevices.value = res.devices
            } catch (e: Exception) {
                ConnectionLog.w("Devices list failed: ${e.message}")
                _devicesError.value = e.message
            } finally {
                _devicesLoading.value = false
            }
        }
    }

    /**
     * Save a device display name on the control plane. Calls [onDone] with
     * whether it succeeded.
     */
    fun saveDeviceNote(
        deviceId: String,
        note: String,
        onDone: (Boolean) -> Unit = {},
    ) {
        // Returns false synchronously for a blank token or device id. Otherwise onDone runs later
        // from the coroutine. On success only the entry with the same deviceId is replaced by the
        // server's copy. The session flag is not checked here.
        val access = VpnStateHolder.savedToken.value
        if (access.isBlank() || deviceId.isBlank()) {
            onDone(false)
            return
        }
        viewModelScope.launch {
            _deviceNoteSaving.value = true
            try {
                val updated = callControlPlane { SetDeviceNoteCall(access, deviceId, note)(it) }
                val current = _tokenDevices.value
                _tokenDevices.value = current.map {
                    if (it.deviceId == deviceId) updated else it
                }
                onDone(true)
            } catch (e: Exception) {
                ConnectionLog.w("Device note failed: ${e.message}")
                onDone(false)
            } finally {
                _deviceNoteSaving.value = false
            }
        }
    }

    /** Re-fetch servers with forced pings, when logged in. */
    fun refreshServers() {
        if (_isLoggedIn.value) {
            // Forced pings re-measure endpoints even when their cache entries are still fresh.
            viewModelScope.launch { fetchServers(forcePings = true) }
        }
    }

    private fun startPeriodicPings() {
        // Cancels any earlier loop first, so at most one runs. Pings are not forced, so endpoints
        // with fresh cache entries are skipped on each pass.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            // Refresh pings right away, then every 30s, while logged in
            // with servers available.
            while (isActive) {
                if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
                    refreshPings()
                }
                delay(ServerPingCache.PERIODIC_INTERVAL_MS)
            }
        }
    }

    /** Periodic full-chain latency, measured while tunneled. Updates every
     *  5s during the CONNECTED state; sets null on probe failure so the UI
     *  doesn't show stale/wrong numbers. */
    internal fun startFullChainLatencyMeasurement() {
        // Restarting cancels the previous loop. Each pass while CONNECTED builds a new client and
        // times one ping. Example: the probe returns true after 120 ms → 120. The probe hits the
        // 3000 ms timeout → null.
        fullChainLatencyJob?.cancel()
        fullChainLatencyJob = viewModelScope.launch {
            while (isActive) {
                if (status.value == VpnStatus.CONNECTED) {
                    try {
                        val cp = ControlPlaneClient(controlPlaneUrls())
                        val t0 = kotlin.time.TimeSource.Monotonic
                            .markNow()
                        // withTimeoutOrNull gives null after 3000 ms, and pingFullChain turns an
                        // exception into Unit. Neither null nor Unit equals true, so both end as
                        // null.
                        val reached = withTimeoutOrNull(3000L) {
                            pingFullChain(cp)
                        }
                        val totalMs = t0.elapsedNow()
                            .inWholeMilliseconds
                        // A failed or timed-out probe, and measurements near the
                        // timeout, are treated as unavailable.
                        if (reached == true && totalMs < 3500L) {
                            _fullChainLatency.value = totalMs
                        } else {
                            _fullChainLatency.value = null
                        }
                    } catch (e: Exception) {
                        _fullChainLatency.value = null
                    }
                }
                delay(5_000L)
            }
        }
    }

    fun vpnTriggered(processed: String) {
        // Clears the trigger only if it still holds the handled value. Example: the container
        // handled "abc" but a stop ("") arrived meanwhile → the stop stays pending.
        _vpnTrigger.compareAndSet(processed, null)
    }

    /** Delegates to VpnStateHolder, which holds the status. */
    fun setStatus(status: VpnStatus) {
        VpnStateHolder.updateStatus(status)
    }

    /**
     * Credentials login stores the issued token, or an empty string when none comes back, and
     * marks the session logged in. Unlike loginWithToken, it does not start inbox polling or try
     * auto-connect.
     */
    fun login(email: String, pass: String) {
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                token = callControlPlane { cp -> cp.loginWithCredentials(email, pass) }
                val issuedToken = token ?: ""
                VpnStateHolder.setToken(issuedToken)
                // Seed the token-check cache with the freshly issued token.
                if (issuedToken.isNotEmpty()) tokenCheck.put(issuedToken, true)
                _isLoggedIn.value = true
                launch { refreshServersAfterLogin() }
            } catch (e: Exception) {
                _errorMessage.value = "Login failed: ${e.message}"
            }
        }
    }

    fun loginOAuth(provider: String) {
        // No OAuth flow yet: treat as test-mode login.
        loginWithToken("test-token")
    }

    /**
     * tryLock lets only one fetch run. A caller that finds a fetch in flight waits for it by
     * taking and releasing the lock, then re-pings when forced and returns without fetching again.
     * Example: two refreshServers taps → one catalog fetch and two forced ping passes.
     */
    internal suspend fun fetchServers(forcePings: Boolean = false) {
        if (!fetchServersMutex.tryLock()) {
            // A fetch is already in flight: wait for it to finish, then
            // re-ping if requested.
            fetchServersMutex.withLock { }
            if (forcePings) refreshPings(forceRefresh = true)
            return
        }
        try {
            fetchServersLocked(forcePings)
        } finally {
            fetchServersMutex.unlock()
        }
    }

    /**
     * Publishes twice. First the catalog with placeholder or previous locations, then the list
     * with locations resolved on IO, with pings rehydrated each time. If both fetch attempts fail,
     * the cached or embedded catalog is used; if that is empty too, the list stays as it was. The
     * fetch timestamp advances only after a successful fetch.
     */
    private suspend fun fetchServersLocked(forcePings: Boolean) {
        val currentToken = token ?: return
        val relayOn = VpnStateHolder.relayEnabled.value
        val previousAll = _availableServers.value.associateBy { it.info.address }

        try {
            // Unlike callControlPlane, this retry runs after any exception, including HTTP errors.
            val catalog = try {
                ControlPlaneClient(controlPlaneUrls()).getServers(currentToken)
            } catch (e: Exception) {
                ConnectionLog.w("Catalog failed, refreshing bootstrap: ${e.message}")
                BootstrapChannels.refresh()
                ControlPlaneClient.resetWorkingUrl()
                ControlPlaneClient(controlPlaneUrls()).getServers(currentToken)
            }
            // Keep previously known locations until the resolved ones arrive
            _availableServers.value = catalog.map { s ->
                val old = previousAll[s.address]
                // A server keeps its earlier readable location until resolution finishes. Example:
                // the old location "DE" stays "DE", while a missing, blank or "…" location becomes
                // "…".
                val prevLoc = old?.info?.location?.takeIf { it.isNotBlank() && it != "…" } ?: "…"
                hydrateServerPing(
                    s.copy(location = prevLoc),
                    old,
                    pingCache.get(s, relayOn),
                )
            }
            bindSelectedFromCatalog()
            lastCatalogFetchAtMs = getNowMillis()
            val catalogWithLocations = withContext(Dispatchers.IO) {
                resolveServers(catalog)
            }
            // The list is re-read here because pings may have been applied to it while locations
            // were being resolved.
            val oldWithPing = _availableServers.value.associateBy { it.info.address }
            _availableServers.value = catalogWithLocations.map { s ->
                hydrateServerPing(s, oldWithPing[s.address], pingCache.get(s, relayOn))
            }
            bindSelectedFromCatalog()
            refreshPings(forcePings)
        } catch (e: Exception) {
            e.printStackTrace()
            val cachedServers = EndpointDirectory.shared.cachedCatalog()
            val fallbackServers = cachedServers.ifEmpty {
                ServerCatalog.mergeWithEmbedded(emptyList())
            }
            if (fallbackServers.isNotEmpty()) {
                _availableServers.value = fallbackServers.map { s ->
                    hydrateServerPing(s, previousAll[s.address], pingCache.get(s, relayOn))
                }
                bindSelectedFromCatalog()
                refreshPings(forcePings)
            }
        }
    }

    /**
     * A manual choice turns auto location off. The previous address is the selection, or the last
     * persisted one, and shouldReconnectOnServerChange decides from it and the status whether to
     * reconnect through requestConnect.
     */
    fun selectServer(server: ServerInfo) {
        VpnStateHolder.setAutoSelectLocation(false)
        val previous = _selectedServer.value?.address ?: VpnStateHolder.lastServerAddress.value
        val shouldRestart = shouldReconnectOnServerChange(previous, server.address, VpnStateHolder.status.value)
        _selectedServer.value = server
        persistSelectedServer()
        if (shouldRestart) {
            val label = server.location.ifBlank { server.address }
            requestConnect("Switching server to $label")
        }
    }

    fun selectAutoLocation() {
        // Remember the current server so a reconnect is only requested when the choice changes.
        val previousAddress = _selectedServer.value?.address
            ?: VpnStateHolder.lastServerAddress.value
        VpnStateHolder.setAutoSelectLocation(true)
        // Forced, so the best location is picked even while the tunnel is connected, and a
        // reconnect then follows only if the address changed.
        applyAutoLocationIfIdle(force = true)
        val newAddress = _selectedServer.value?.address ?: return
        if (shouldReconnectOnServerChange(previousAddress, newAddress, VpnStateHolder.status.value)) {
            val label = _selectedServer.value?.location?.takeIf { it.isNotBlank() } ?: newAddress
            requestConnect("Switching to best location $label")
        }
    }

    /**
     * First swaps the selection for its fresh catalog object, if the address is still listed. With
     * auto location on, the best location is applied when idle. Otherwise an empty selection
     * becomes the last used server, else the least-loaded one (the first on ties), else the first
     * in the list.
     */
    private fun bindSelectedFromCatalog() {
        val servers = _availableServers.value
        _selectedServer.value?.let { sel ->
            servers.firstOrNull { it.info.address == sel.address }?.let { fresh ->
                _selectedServer.value = fresh.info
            }
        }
        when {
            VpnStateHolder.autoSelectLocation.value -> applyAutoLocationIfIdle()
            _selectedServer.value == null -> {
                _selectedServer.value = servers.firstOrNull { it.info.address == VpnStateHolder.lastServerAddress.value }?.info
                    ?: servers.minByOrNull { it.info.currentLoad }?.info
                    ?: servers.firstOrNull()?.info
                persistSelectedServer()
            }
            else -> Unit
        }
    }

    private fun persistSelectedServer() {
        val server = _selectedServer.value ?: return
        // Persists the address, port and resolved TCP port, so a later launch and connect can find
        // the same endpoint.
        VpnStateHolder.setLastServer(server.address, server.port, server.resolvedTcpPort())
    }

    /** Selects the best location when auto location is on and the tunnel is idle, or always when forced. */
    private fun applyAutoLocationIfIdle(force: Boolean = false) {
        if (!VpnStateHolder.autoSelectLocation.value) return
        val status = VpnStateHolder.status.value
        // Without force, a live or starting tunnel keeps its server, so ping updates cannot switch
        // the location under it.
        if (!force && (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING)) return
        val best = pickBestLocation(_availableServers.value) ?: return
        _selectedServer.value = best.info
        persistSelectedServer()
    }

    /** Server to use for Connect — always re-resolved from live catalog when auto is on. */
    private fun resolvedConnectServer(): ServerInfo? {
        // With auto on, the best location is recomputed from the live list at connect time and
        // falls back to the current selection when there is none.
        return if (VpnStateHolder.autoSelectLocation.value) {
            pickBestLocation(_availableServers.value)?.info ?: _selectedServer.value
        } else {
            _selectedServer.value
        }
    }

    /**
     * Three steps run in order, and a copied list is published after each change so the UI sees
     * every transition. Auth uses the in-memory token. The TCP step is skipped, and stays PENDING,
     * when no server is selected.
     */
    fun runDiagnostics() {
        viewModelScope.launch {
            _isDiagnosing.value = true
            val steps = mutableListOf(
                DiagnosticStep("diag_cp_reachability", DiagnosticStatus.PENDING, description = "Checking connection to our central nodes."),
                DiagnosticStep("diag_auth", DiagnosticStatus.PENDING, description = "Verifying your access token."),
                DiagnosticStep("diag_dp_tcp", DiagnosticStatus.PENDING, description = "Testing connection to the selected server.")
            )
            _diagnosticResults.value = steps.toList()

            // 1. Control plane reachability
            steps[0] = steps[0].copy(status = DiagnosticStatus.RUNNING)
            _diagnosticResults.value = steps.toList()
            var cpReachable = false
            var cpError = ""
            // The probe reports through the two callbacks. The locals are read only after
            // withContext returns.
            withContext(Dispatchers.IO) {
                ControlPlaneProbe(this@VpnViewModel, { cpReachable = it }, { cpError = it })()
            }
            if (cpReachable) {
                steps[0] = steps[0].copy(status = DiagnosticStatus.SUCCESS)
            } else {
                steps[0] = steps[0].copy(
                    status = DiagnosticStatus.ERROR,
                    message = cpError,
                    errorHint = "Our infrastructure might be blocked or your internet is down. Try switching to mobile data or another Wi-Fi."
                )
            }
            _diagnosticResults.value = steps.toList()

            // 2. Auth
            val currentToken = token // Use the existing token
            if (currentToken != null) {
                steps[1] = steps[1].copy(status = DiagnosticStatus.RUNNING)
                _diagnosticResults.value = steps.toList()
                try {
                    val cp = ControlPlaneClient(controlPlaneUrls())
                    cp.authenticate(currentToken, null)
                    steps[1] = steps[1].copy(status = DiagnosticStatus.SUCCESS)
                } catch (e: Exception) {
                    steps[1] = steps[1].copy(
                        status = DiagnosticStatus.ERROR,
                        message = "Token invalid: ${e.message}",
                        errorHint = "Your token might have expired or was typed incorrectly. Try logging out and in again."
                    )
                }
            } else {
                steps[1] = steps[1].copy(status = DiagnosticStatus.ERROR, message = "Not logged in", errorHint = "Please log in first to test your access.")
            }
            _diagnosticResults.value = steps.toList()

            // 3. DP TCP
            val selected = _selectedServer.value
            if (selected != null) {
                steps[2] = steps[2].copy(status = DiagnosticStatus.RUNNING)
                _diagnosticResults.value = steps.toList()
                try {
                    withContext(Dispatchers.IO) {
                        // Probe the selected server's TCP endpoint.
                        ServerProbe(selected)()
                    }
                    steps[2] = steps[2].copy(status = DiagnosticStatus.SUCCESS)
                } catch (e: Exception) {
                    steps[2] = steps[2].copy(
                        status = DiagnosticStatus.ERROR,
                        message = "Port ${selected.resolvedTcpPort()} blocked",
                        errorHint = "The connection to this specific server is blocked. Try selecting a different location."
                    )
                }
            }
            _diagnosticResults.value = steps.toList()

            _isDiagnosing.value = false
        }
    }

    /**
     * Runs under pingMutex, so passes never overlap. Servers without a result are first shown as
     * PINGING. Servers are grouped by endpoint key, and only groups that are forced or have no
     * fresh cache entry are measured on IO. Example: three servers, two sharing one endpoint, one
     * of the two keys fresh → one group measured.
     */
    private suspend fun refreshPings(forceRefresh: Boolean = false) {
        pingMutex.withLock {
            val servers = _availableServers.value
            // Returning inside withLock still releases the mutex.
            if (servers.isEmpty()) return
            val relay = VpnStateHolder.relayEnabled.value
            // Publishes on the Main dispatcher, and servers that already have a result keep their
            // status during the pass.
            withContext(Dispatchers.Main) {
                _availableServers.value = servers.map { s ->
                    if (s.hasPingResult) s else s.copy(status = ServerReachabilityStatus.PINGING)
                }
            }
            // Deduplicate identical endpoints so each endpoint is measured once.
            val uniqueEntries = servers.groupBy { ServerPingCache.endpointKey(it.info, relay) }
            val tasks = uniqueEntries.filter { (_, items) ->
                forceRefresh || pingCache.get(items.first().info, relay)?.let(pingCache::isFresh) != true
            }
            if (tasks.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    refreshPingsGroups(tasks, this@VpnViewModel, relay)
                }
            }
        }
    }

    /**
     * Applies a measured ping to every listed server whose address is in [addresses].
     * A null ping marks such servers without a ping result as offline.
     */
    internal fun applyPingToAddresses(addresses: Collection<String>, ping: Long?) {
        // Addresses are matched against the current list at call time. A null ping only marks
        // servers that have no earlier result as OFFLINE. Example: a server at ONLINE 80 ms that
        // gets null stays ONLINE 80 ms. The auto location is reconsidered only when some address
        // matched.
        if (addresses.isEmpty()) return
        val targetAddresses = addresses.toHashSet()
        var changed = false
        // changed becomes true for any matching address, even if the entry is returned unchanged.
        val updated = _availableServers.value.map { current ->
            if (current.info.address !in targetAddresses) {
                current
            } else {
                changed = true
                when {
                    ping != null -> current.copy(
                        ping = ping,
                        status = ServerReachabilityStatus.ONLINE,
                        hasPingResult = true
                    )
                    current.hasPingResult -> current
                    else -> current.copy(status = ServerReachabilityStatus.OFFLINE, hasPingResult = true)
                }
            }
        }
        if (changed) {
            _availableServers.value = updated
            applyAutoLocationIfIdle()
        }
    }

    /**
     * Measures the ping of one host/port endpoint on the IO dispatcher.
     */
    internal suspend fun measurePing(
        host: String,
        port: Int,
        selectorManager: SelectorManager
    ): Long? = withContext(Dispatchers.IO) {
        // Runs the shared measurement with the caller's selector manager; a null result means no
        // ping was obtained.
        measureHostPing(selectorManager, host, port)
    }

    fun toggleConnection() {
        val currentStatus = VpnStateHolder.status.value
        // Only DISCONNECTED and ERROR start a connect; every other status counts as a stop
        // request.
        if (currentStatus == VpnStatus.DISCONNECTED || currentStatus == VpnStatus.ERROR) {
            requestConnect()
        } else {
            ConnectionHealer.cancel()
            _vpnTrigger.value = "" // "" signals to stop
        }
    }

    /**
     * Does nothing without a token. It opens a new log session, resolves and persists the server,
     * and writes the trigger. Example: token "abc", server host:443 with TCP port 8443 →
     * "abc|host:443:8443". With no server, the trigger is just "abc".
     */
    private fun requestConnect(reason: String = "Connect requested") {
        val currentToken = token ?: return
        VpnStateHolder.clearDisconnectReason()
        ConnectionLog.beginSession()
        ConnectionLog.i(reason)
        val chosen = resolvedConnectServer()
        if (chosen != null) {
            _selectedServer.value = chosen
            persistSelectedServer()
        }
        val serverPart = chosen?.let { "|${it.address}:${it.port}:${it.resolvedTcpPort()}" } ?: ""
        _vpnTrigger.value = "$currentToken$serverPart"
    }

    /**
     * Tries at most once per instance, and never after a connection_limit kick. The
     * pending-elevation flag is consumed before the decision. The guard is set before the launch,
     * so calls during the 900 ms delay do not stack. The connect happens only if a token exists
     * and the status is still DISCONNECTED or ERROR.
     */
    fun maybeAutoConnectOnLaunch() {
        if (autoConnectAttempted) return
        if (VpnStateHolder.sessionKickCode.value == "connection_limit") return
        val pendingElevation = VpnStateHolder.consumePendingElevatedConnect()
        if (!shouldAttemptAutoConnect(
                pendingElevation,
                VpnStateHolder.autoConnect.value,
                DesktopLaunchFlags.backgroundService
            )
        ) {
            return
        }
        autoConnectAttempted = true
        viewModelScope.launch {
            // Short delay before connecting on launch
            delay(900L)
            val currentStatus = VpnStateHolder.status.value
            if (token != null && (currentStatus == VpnStatus.DISCONNECTED || currentStatus == VpnStatus.ERROR)) {
                ConnectionLog.i(
                    when {
                        pendingElevation -> "Подключение после повышения прав"
                        DesktopLaunchFlags.backgroundService -> "Auto-connect (Windows background service)"
                        else -> "Auto-connect on app start"
                    }
                )
                toggleConnection()
            }
        }
    }

    fun onKillSwitchToggled(enabled: Boolean) {
        setKillSwitchEnabled(enabled)
        // The explanation dialog is shown only on Android, only when enabling.
        if (enabled && isAndroidPlatform()) {
            _showKillSwitchHelp.value = true
        }
    }

    fun unblockKillSwitch() {
        VpnStateHolder.setKillSwitchActive(false)
        // Clears both the stored active flag and the platform block; the system proxy is left
        // alone while a tunnel is up or starting.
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
        // Closing either dialog also abandons any pending wait to open the VPN settings.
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
        // When connected, the settings open at once. Otherwise the dialog stays up while a tunnel
        // is brought up first.
        if (AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(VpnStateHolder.status.value)) {
            _showAlwaysOnHelp.value = false
            openVpnSystemSettings()
            return
        }
        _showAlwaysOnHelp.value = true
        openSystemVpnSettingsAfterTunnel()
    }

    /**
     * Clears the pending flag and cancels the wait job; the busy flag is cleared here directly,
     * since a cancelled job might not have started.
     */
    private fun cancelPendingSystemVpnSettingsOpen() {
        pendingOpenSystemVpnSettings = false
        openSystemVpnSettingsJob?.cancel()
        openSystemVpnSettingsJob = null
        _alwaysOnSettingsBusy.value = false
    }

    /**
     * Android only, one wait at a time. When not connected, a connect is requested from
     * DISCONNECTED or ERROR (and only with a token). It waits up to 90 s for the tunnel, pauses
     * 500 ms after CONNECTED, then opens the settings if still pending. The finally block always
     * resets busy and pending.
     */
    private fun openSystemVpnSettingsAfterTunnel() {
        if (!isAndroidPlatform()) return
        if (_alwaysOnSettingsBusy.value) return
        pendingOpenSystemVpnSettings = true
        openSystemVpnSettingsJob = viewModelScope.launch {
            _alwaysOnSettingsBusy.value = true
            try {
                val st = VpnStateHolder.status.value
                val needConnect = !AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(st)
                if (needConnect) {
                    if (AndroidAlwaysOnSettingsPolicy.shouldStartConnect(st)) {
                        if (token == null) {
                            ConnectionLog.w("Always-on settings: no token, not connecting")
                            return@launch
                        }
                        requestConnect("Connect so Android lists Ximera in VPN settings")
                    }
                    // Taken from the status before the connect request. It is passed to
                    // settingsWaitReached.
                    val sawConnecting = st == VpnStatus.CONNECTING
                    val reached = withTimeoutOrNull(AndroidAlwaysOnSettingsPolicy.CONNECT_TIMEOUT_MS) {
                        // Wait for the tunnel to settle; terminal states only count once connecting was seen
                        settingsWaitReached(sawConnecting)
                    }
                    // Any other result, including null when the wait times out, is logged and the
                    // settings stay closed.
                    if (reached == VpnStatus.CONNECTED) {
                        delay(AndroidAlwaysOnSettingsPolicy.SETTINGS_AFTER_CONNECT_DELAY_MS)
                    } else {
                        ConnectionLog.w(
                            "Always-on settings: VPN not connected, system settings not opened",
                        )
                        return@launch
                    }
                }
                // A dismiss during the wait clears this flag, so the settings are not opened
                // afterwards.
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

    /**
     * Shown at most once across launches. If the app is already exempt, the prompt is marked shown
     * without being displayed.
     */
    fun maybePromptBatteryOptimization() {
        if (!isAndroidPlatform()) return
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

    /**
     * Starts the tunnel for [token]; the app container calls it for a non-empty [vpnTrigger]
     * (the part before '|'), then acknowledges the trigger with [vpnTriggered].
     */
    fun connect(token: String) {
        // Sets CONNECTING before the healer runs. The preferred address is the selection, else the
        // last non-blank saved address, else an empty string. The healer's outcome decides the
        // final status.
        viewModelScope.launch {
            VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
            _errorMessage.value = null

            val preferred = _selectedServer.value?.address
                ?: VpnStateHolder.lastServerAddress.value.takeIf { it.isNotBlank() }
            when (ConnectionHealer.run { connectClient(token, preferred.orEmpty()) }) {
                HealOutcome.CONNECTED -> {
                    VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
                    _errorMessage.value = null
                    // The follow-up heal runs as a child coroutine after CONNECTED is published.
                    launch { healConnectionAfterDelay() }
                }
                HealOutcome.CANCELLED -> {
                    // A cancelled attempt stops any client it left and reports DISCONNECTED.
                    client?.stop(); client = null
                    VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
                }
                HealOutcome.FAILED -> {
                    // The error text is the current disconnect reason, which may be null.
                    client = null
                    // Surface the disconnect reason as the error message.
                    _errorMessage.value = VpnStateHolder.disconnectReason.value
                    VpnStateHolder.updateStatus(VpnStatus.ERROR)
                }
            }
        }
    }

    /** Stops the tunnel; the app container calls it for an empty [vpnTrigger]. */
    fun disconnect() {
        client?.stop()
        client = null
        // Works from any state; with no client, it only sets DISCONNECTED.
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    /**
     * Performs a diagnostic connection test to the given URL and logs step-by-step connection details.
     */
    fun runConnectionTest(targetUrl: String = System.getProperty("ximera.connectiontest.url", "https://www.google.com")) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            val logList = mutableListOf<String>()
            
            // Each log line publishes a new list copy, so the flow emits every step.
            fun logTo(msg: String) {
                logList.add(msg)
                _testLogs.value = logList.toList()
            }

            logTo("Starting connection test to: $targetUrl")
            
            val testClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 5000
                    connectTimeoutMillis = 5000
                    socketTimeoutMillis = 5000
                }
            }

            try {
                // Step 1: Parse URL
                logTo("Parsing URL...")
                val urlString = if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
                    targetUrl
                } else {
                    "https://$targetUrl"
                }
                
                // Step 2: Perform Request
                logTo("Sending HTTP GET request to $urlString...")
                val startTime = kotlin.time.TimeSource.Monotonic.markNow()
                val response = testClient.get(urlString)
                val duration = startTime.elapsedNow().inWholeMilliseconds
                
                logTo("OK: HTTP ${response.status.value} ${response.status.description} (took ${duration}ms)")
            } catch (e: Exception) {
                logTo("Error: ${e::class.simpleName ?: "Exception"}")
                e.message?.let { logTo("Message: $it") }
                e.cause?.let { logTo("Cause: ${it::class.simpleName}: ${it.message}") }

                // Log common diagnostic analysis
                val errorMsg = e.message?.lowercase() ?: ""
                if (errorMsg.contains("timeout") || errorMsg.contains("timed out")) {
                    logTo("Analysis: Connection timed out. This usually means packets are being dropped by a firewall, DPI, or the VPN data-plane server is unresponsive.")
                } else if (errorMsg.contains("refused") || errorMsg.contains("econnrefused")) {
                    logTo("Analysis: Connection refused. The target server or VPN proxy explicitly rejected the TCP connection.")
                } else if (errorMsg.contains("resolve") || errorMsg.contains("unknownhost") || errorMsg.contains("dns")) {
                    logTo("Analysis: DNS resolution failed. Check your DNS settings or if the system DNS resolver is blocked.")
                } else {
                    logTo("Analysis: Connection aborted. Check if local security software (antivirus, firewall) or your ISP is terminating the connection.")
                }
            } finally {
                testClient.close()
                _isTestingConnection.value = false
            }
        }
    }

    /**
     * Measures latency, download and upload speed and publishes progress
     * through the speed test state flows.
     */
    fun runSpeedTest() {
        // Runs latency, download and upload in order, updating phase and result after each. A
        // failure replaces the result with an error-only entry and resets the phase. The finally
        // block closes the client and clears the testing flag.
        viewModelScope.launch {
            _isSpeedTesting.value = true
            _speedTestPhase.value = SpeedTestPhase.PING
            _liveSpeedMbps.value = 0.0
            _speedTestResult.value = null
            val httpClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 60000
                    connectTimeoutMillis = 15000
                    socketTimeoutMillis = 60000
                }
            }
            try {
                // 1. PING (latency)
                val latencies = mutableListOf<Long>()
                repeat(3) {
                    val start = kotlin.time.TimeSource.Monotonic.markNow()
                    httpClient.get("$speedTestBaseUrl/__down?bytes=0")
                    latencies.add(start.elapsedNow().inWholeMilliseconds)
                    delay(100)
                }
                // The average of three request times, truncated. Example: 40, 50 and 61 ms →
                // 50.333 → 50. The 100 ms pauses are not part of the timing.
                val latencyMs = latencies.average().toLong()
                _speedTestResult.value = SpeedTestResult(latencyMs = latencyMs)

                // 2. DOWNLOAD — stream with progress to get live Mbps
                _speedTestPhase.value = SpeedTestPhase.DOWNLOAD
                val dlBytes = 10_000_000
                val dlStartTime = kotlin.time.TimeSource.Monotonic.markNow()

                val dlResponse = httpClient.get("$speedTestBaseUrl/__down?bytes=$dlBytes") {
                    onDownload(DownloadProgressListener(dlStartTime, 0L, 0.0, this@VpnViewModel))
                }
                val body = dlResponse.body<ByteArray>()
                val dlMs = dlStartTime.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
                // Uses the bytes actually received. Example: 10,000,000 bytes in 2000 ms →
                // 80,000,000 bits / 2 s / 1e6 = 40 Mbps. coerceAtLeast(1) avoids dividing by zero.
                val downloadMbps = (body.size * 8.0 / (dlMs / 1000.0)) / 1_000_000.0
                _liveSpeedMbps.value = downloadMbps  // final value
                _speedTestResult.value = _speedTestResult.value?.copy(downloadMbps = downloadMbps)
                    ?: SpeedTestResult(downloadMbps = downloadMbps, latencyMs = latencyMs)

                // 3. UPLOAD — stream with onUpload progress
                _speedTestPhase.value = SpeedTestPhase.UPLOAD
                _liveSpeedMbps.value = 0.0
                // A constant-byte payload; the upload rate is based on its fixed size. Example:
                // 5,000,000 bytes in 4000 ms → 10 Mbps.
                val upPayload = ByteArray(5_000_000) { 0x42 }
                val upStartTime = kotlin.time.TimeSource.Monotonic.markNow()

                httpClient.post("$speedTestBaseUrl/__up") {
                    setBody(upPayload)
                    onUpload(UploadProgressListener(upStartTime, 0L, 0.0, this@VpnViewModel))
                }
                val upMs = upStartTime.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
                val uploadMbps = (upPayload.size * 8.0 / (upMs / 1000.0)) / 1_000_000.0
                // After upload, the live gauge goes back to the download figure; the upload figure
                // is only in the result.
                _liveSpeedMbps.value = downloadMbps  // restore download number
                _speedTestResult.value = _speedTestResult.value?.copy(uploadMbps = uploadMbps)
                    ?: SpeedTestResult(downloadMbps = downloadMbps, uploadMbps = uploadMbps, latencyMs = latencyMs)

                _speedTestPhase.value = SpeedTestPhase.DONE
            } catch (e: Exception) {
                _speedTestResult.value = SpeedTestResult(
                    error = e.message ?: e::class.simpleName ?: "Speed test failed"
                )
                _speedTestPhase.value = SpeedTestPhase.IDLE
                _liveSpeedMbps.value = 0.0
            } finally {
                httpClient.close()
                _isSpeedTesting.value = false
                // Any exit other than a finished run leaves the phase IDLE.
                if (_speedTestPhase.value != SpeedTestPhase.DONE) {
                    _speedTestPhase.value = SpeedTestPhase.IDLE
                }
            }
        }
    }

    fun clearSpeedTestResult() {
        _speedTestResult.value = null
        _speedTestPhase.value = SpeedTestPhase.IDLE
        _liveSpeedMbps.value = 0.0
    }

    // ── Bug Report State ────────────────────────────────────────────────


    sealed interface BugReportState {
        /**
         * Shared by bug reports and routing suggestions. For routing suggestions, Success may
         * carry an empty report id.
         */
        object Idle : BugReportState
        object Sending : BugReportState
        data class Success(val reportId: String) : BugReportState
        data class Error(val message: String) : BugReportState
    }

    // ── Diagnostic Data Models ──────────────────────────────────────────────


    data class DiagnosticStep(
        val name: String,
        val status: DiagnosticStatus,
        val message: String = "",
        val description: String = "",
        val errorHint: String = ""
    )

    /**
     * Each step goes PENDING → RUNNING → SUCCESS or ERROR. The TCP step stays PENDING when no
     * server is selected.
     */
    enum class DiagnosticStatus {
        PENDING, RUNNING, SUCCESS, ERROR
    }

    /**
     * DONE is set only after the upload finishes. Failures and cancellation end in IDLE.
     */
    enum class SpeedTestPhase {
        IDLE, PING, DOWNLOAD, UPLOAD, DONE
    }

    /**
     * Filled in stages as the test runs. After a failure only error is set, and earlier figures
     * are dropped.
     */
    data class SpeedTestResult(
        val downloadMbps: Double? = null,
        val uploadMbps: Double? = null,
        val latencyMs: Long? = null,
        val error: String? = null
    )
}

package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.TokenDevice

/**
 * Most properties here are references to flows owned by VpnStateHolder, AppInbox, ConnectionLog
 * and SpeedTelemetry, so every instance of this view model shares them. Only the flows backed by
 * private MutableStateFlow fields are per instance, and they start from their initial values in
 * each new view model.
 */
class VpnViewModel : ViewModel() {

    /**
     * The constants are declared in the order a test moves through them. Reordering them changes
     * their ordinal and compareTo results.
     */
    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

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
    private val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())
    /**
     * The installed check runs once, at construction. After that the flow changes only when the
     * private field is written.
     */
    val windowsBackgroundService = _windowsBackgroundService.asStateFlow()

    /** True while the background-service toggle is busy. */
    private val _windowsBackgroundServiceBusy = MutableStateFlow(false)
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
    /**
     * These are shared with AppInbox, so reading the inbox in one screen affects the unread count
     * and banner seen by every other instance.
     */
    val inboxUnread = AppInbox.unreadCount
    val inboxBanner = AppInbox.banner

    // Account devices
    private val _tokenDevices = MutableStateFlow<List<TokenDevice>>(emptyList())
    val tokenDevices = _tokenDevices.asStateFlow()
    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading = _devicesLoading.asStateFlow()
    private val _devicesError = MutableStateFlow<String?>(null)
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
    val selectedSessionLogs = _selectedSessionLogs.asStateFlow()

    // Bug report submission state.
    private val _bugReportState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    val bugReportState = _bugReportState.asStateFlow()

    /** State of the "suggest routing settings" submission. */
    private val _routingSuggestionState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    /**
     * This reuses BugReportState, so the same Idle and result states drive both the bug report and
     * this submission.
     */
    val routingSuggestionState = _routingSuggestionState.asStateFlow()

    // Split tunneling
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps = _installedApps.asStateFlow()
    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())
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
    /**
     * This starts empty, so the server list shows nothing until something writes the private
     * field.
     */
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    val availableServers = _availableServers.asStateFlow()
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    val selectedServer = _selectedServer.asStateFlow()

    /** What last triggered the VPN, for the logs. */
    private val _vpnTrigger = MutableStateFlow<String?>(null)
    val vpnTrigger = _vpnTrigger.asStateFlow()

    /** Most recent full-chain latency (ms). Null = untested/failed. */
    private val _fullChainLatency = MutableStateFlow<Long?>(null)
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
     * This stays at 0.0 until a speed test writes to it.
     */
    private val _liveSpeedMbps = MutableStateFlow(0.0)
    val liveSpeedMbps = _liveSpeedMbps.asStateFlow()
    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)
    val speedTestResult = _speedTestResult.asStateFlow()

    /**
     * There is no initializer, so Kotlin requires this to be assigned exactly once during
     * construction, before it is read. pingCache and tokenCheck below follow the same rule.
     */
    private val circumventionInfo: String

    /**
     * This stays null until assigned. It is internal, so other code in the module can replace it,
     * and every reader has to handle null.
     */
    internal var client: XimeraClient? = null
    private var token: String? = null

    /** Active ping loop. */
    private var pingJob: Job? = null

    /** Active inbox poll loop. */
    private var inboxJob: Job? = null
    /**
     * This is internal, so code elsewhere in the module can start or cancel this job. A completed
     * Job keeps its reference, so a non-null value does not mean the job is still running.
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
    internal val pingCache: ServerPingCache

    /** Token check cache. */
    private val tokenCheck: TokenCheckCache

    /** One-shot guard for the auto-connect attempt. */
    private var autoConnectAttempted = false

    /** Whether the "Disable battery optimization" prompt is shown. */
    private val _showBatteryPrompt = MutableStateFlow(false)
    val showBatteryPrompt = _showBatteryPrompt.asStateFlow()

    /** Whether the Kill Switch explanation is shown. */
    private val _showKillSwitchHelp = MutableStateFlow(false)
    val showKillSwitchHelp = _showKillSwitchHelp.asStateFlow()

    /** Whether the "open system always-on settings?" confirmation is shown. */
    private val _showAlwaysOnHelp = MutableStateFlow(false)
    val showAlwaysOnHelp = _showAlwaysOnHelp.asStateFlow()

    /** True while the system always-on settings are being opened. */
    private val _alwaysOnSettingsBusy = MutableStateFlow(false)
    val alwaysOnSettingsBusy: StateFlow<Boolean> = _alwaysOnSettingsBusy.asStateFlow()

    /** Pending request to open the system VPN settings. */
    private var pendingOpenSystemVpnSettings = false

    /** Job that opens the system VPN settings. */
    private var openSystemVpnSettingsJob: Job? = null

    // Telegram bind watch flag and its job.
    private var telegramBindWatch = false
    /**
     * This flag and job live per instance rather than in VpnStateHolder, so a newly created view
     * model starts with no watch running.
     */
    private var telegramBindWatchJob: Job? = null
}

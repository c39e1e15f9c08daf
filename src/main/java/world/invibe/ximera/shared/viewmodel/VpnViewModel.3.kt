package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import world.invibe.ximera.controlPlaneUrls as platformControlPlaneUrls
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.TokenDevice

/**
 * Most state is exposed straight from the shared VpnStateHolder, so every instance of this model
 * sees the same flows.
 */
class VpnViewModel : ViewModel() {

    val status: StateFlow<VpnStatus> = VpnStateHolder.status

    val relayEnabled = VpnStateHolder.relayEnabled
    val whitelistRoutingEnabled = VpnStateHolder.whitelistRoutingEnabled
    val splitTunnelingEnabled = VpnStateHolder.splitTunnelingEnabled
    val useFragmentation = VpnStateHolder.useFragmentation
    val preferredIpType = VpnStateHolder.preferredIpType
    val killSwitchEnabled = VpnStateHolder.killSwitchEnabled
    @Suppress("unused")
    val isKillSwitchActive = VpnStateHolder.isKillSwitchActive
    val autoConnect = VpnStateHolder.autoConnect
    val autoSelectLocation = VpnStateHolder.autoSelectLocation
    val autoConnectOnBoot = VpnStateHolder.autoConnectOnBoot
    val autoSendCrashReports = VpnStateHolder.autoSendCrashReports
    val qsTileEnabled = VpnStateHolder.qsTileEnabled
    val windowsBackgroundService = _windowsBackgroundService.asStateFlow()
    val windowsBackgroundServiceBusy = _windowsBackgroundServiceBusy.asStateFlow()
    val customDns = VpnStateHolder.customDns
    @Suppress("unused")
    val dohEnabled = VpnStateHolder.dohEnabled
    val excludedApps = VpnStateHolder.excludedApps
    @Suppress("unused")
    val vpnAwareApps = VpnStateHolder.vpnAwareApps
    val excludedRoutes = VpnStateHolder.excludedRoutes
    val savedToken = VpnStateHolder.savedToken
    @Suppress("unused")
    val telegramLinked = VpnStateHolder.telegramLinked
    val language = VpnStateHolder.language
    val theme = VpnStateHolder.theme

    /** In-app notices (inbox). */
    val inboxItems = AppInbox.items
    val inboxUnread = AppInbox.unreadCount
    val inboxBanner = AppInbox.banner

    /** Token-level device list for the active token. */
    val tokenDevices: StateFlow<List<TokenDevice>> = _tokenDevices.asStateFlow()
    val devicesLoading: StateFlow<Boolean> = _devicesLoading.asStateFlow()

    val logsDirectory: String
        get() = ConnectionLog.logsDirectory

    /**
     * Read on every call rather than stored in a field.
     */
    private fun controlPlaneUrls(): List<String> = platformControlPlaneUrls

    /**
     * Retries at most once: a second failure from the retry is not caught here and reaches the
     * caller, as do token and HTTP errors.
     */
    private suspend fun <T> callControlPlane(block: suspend (ControlPlaneClient) -> T): T {
        return try {
            // A new client is built per attempt, so each attempt uses the URL list read at that
            // moment.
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
            // Bootstrap refresh and URL reset both run before the retry's client is built, so the
            // retry does not start from the URL pinned before the failure.
            BootstrapChannels.refresh()
            ControlPlaneClient.resetWorkingUrl()
            block(ControlPlaneClient(controlPlaneUrls()))
        }
    }
    private val circumventionInfo = """Ximera uses dynamic padding to randomize packet lengths, preventing size-based traffic analysis. 
It splits the first SOCKS5 payload chunk with a randomized jitter delay to bypass deep packet inspection (DPI) 
and employs zero-signature ChaCha20-Poly1305 encryption to mimic random noise.""".trimIndent()

    private val pingMutex = Mutex()
    private val fetchServersMutex = Mutex()
    private val pingCache = ServerPingCache.shared
    private val tokenCheck = TokenCheckCache.shared

    private val _showBatteryPrompt = MutableStateFlow(false)
    val showBatteryPrompt: StateFlow<Boolean> = _showBatteryPrompt.asStateFlow()
    private val _showKillSwitchHelp = MutableStateFlow(false)
    val showKillSwitchHelp: StateFlow<Boolean> = _showKillSwitchHelp.asStateFlow()
    private val _showAlwaysOnHelp = MutableStateFlow(false)
    val showAlwaysOnHelp: StateFlow<Boolean> = _showAlwaysOnHelp.asStateFlow()

    private val _alwaysOnSettingsBusy = MutableStateFlow(false)
    val alwaysOnSettingsBusy: StateFlow<Boolean> = _alwaysOnSettingsBusy.asStateFlow()

    init {
        // Start without a pinned control-plane URL.
        ControlPlaneClient.resetWorkingUrl()
        ConnectionFailureReporter.start()
        refreshInstalledApps()
        scanVpnAwareApps()
        viewModelScope.launch { }

        // Restore a saved token's session from the validation cache, or drop it.
        val token = VpnStateHolder.savedToken.value
        // An empty token means nothing was saved, so the session is neither restored nor rejected.
        if (token.isNotEmpty()) {
            val cachedValidation = tokenCheck.get(token)
            if (TokenCheckCache.shouldRestoreSession(token, cachedValidation)) {
                // The cached session is restored before loginWithToken runs for the same token.
                restoreSessionFromCache(token)
                loginWithToken(token)
            } else {
                // A saved token is dropped when the validation cache does not allow restoring its
                // session.
                rejectInvalidToken()
            }
        }

        // Follow the connection status for the lifetime of the model.
        viewModelScope.launch {
            status.collect { }
        }
    }
}

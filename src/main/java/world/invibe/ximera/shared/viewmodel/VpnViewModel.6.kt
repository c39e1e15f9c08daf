package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.TelegramLinks
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.vpn.ConnectionHealer

class VpnViewModel : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    
    // Servers with ping
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    private val _vpnTrigger = MutableStateFlow<String?>(null)
    
    // Auth token for API calls
    private var token: String? = null
    private val pingCache = ServerPingCache
    private val tokenCheck = TokenCheckCache()
    private var telegramBindWatch = false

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
        viewModelScope.launch {
            _errorMessage.value = null
            // Cleared before the catalog call so this login attempt does not reuse an endpoint
            // chosen by an earlier attempt.
            ControlPlaneClient.resetWorkingUrl()
            // Captured before setToken below overwrites it, so either failure path can put the
            // earlier token back.
            val stash = VpnStateHolder.savedToken.value
            val checkedRemote = tokenCheck.get(inputToken)
            // When this is true the session is shown as logged in from cached data right away, and
            // the network check below only confirms or revokes it.
            val useOptimisticLogin = TokenCheckCache.shouldSkipLoginScreen(inputToken, checkedRemote)

            if (useOptimisticLogin) {
                restoreSessionFromCache(inputToken)
            }

            try {
                VpnStateHolder.setToken(inputToken)
                val catalog = callControlPlane { it.catalog(inputToken) }
                // Thrown rather than handled here so guest tokens take the same hard-failure path
                // as 401/403 responses.
                if (catalog.guest) {
                    throw GuestTokenException()
                }
                token = inputToken
                tokenCheck.put(inputToken, true)
                _isLoggedIn.value = true
                startInboxPolling()
                launch { fetchUserProfile() }
                maybeAutoConnectOnLaunch()
            } catch (e: Exception) {
                // Hard failures reject the token itself; anything else is treated as a
                // reachability problem and leaves an optimistic session in place.
                if (isHardAuthFailure(e)) {
                    // Fall back to the previously saved token when there was one
                    if (stash != inputToken && stash.isNotEmpty()) {
                        VpnStateHolder.setToken(stash)
                    } else {
                        tokenCheck.put(inputToken, false)
                        rejectInvalidToken()
                    }
                    _errorMessage.value = formatAuthError(e)
                    return@launch
                }
                if (stash != inputToken) {
                    VpnStateHolder.setToken(stash)
                }
                // True only after optimistic login or an earlier success, so a network failure
                // keeps that session instead of logging out.
                if (_isLoggedIn.value) {
                    ConnectionLog.w("Token recheck failed (network): ${e.message}")
                    launch { fetchUserProfile() }
                    maybeAutoConnectOnLaunch()
                } else {
                    _errorMessage.value = formatAuthError(e)
                }
            }
        }
    }

    /**
     * Order matters: guest and status-code checks run before message matching, so a 401 with any
     * message text still maps to "Invalid token".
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
     * Case-insensitive substring matches, so any message containing "connect" counts as a network
     * error.
     */
    private fun isNetworkError(message: String): Boolean =
        message.contains("connect", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ||
            message.contains("network", ignoreCase = true) ||
            message.contains("Failed to connect", ignoreCase = true) ||
            message.contains("Unable to resolve", ignoreCase = true) ||
            message.contains("EHOSTUNREACH", ignoreCase = true) ||
            message.contains("ECONNREFUSED", ignoreCase = true)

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
        // The tunnel is torn down only if it is up or coming up; the healer is cancelled first so
        // it does not restart it.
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
        val tokenValue = tokenForBind.trim()
        viewModelScope.launch {
            _errorMessage.value = null
            // Skipped only when the token is the saved one and already linked, so no new bind
            // ticket is requested.
            val skipBind = tokenValue.isNotEmpty() &&
                tokenValue == VpnStateHolder.savedToken.value &&
                VpnStateHolder.telegramLinked.value
            if (tokenValue.isNotEmpty() && !skipBind) {
            try {
                val ticket = callControlPlane { it.createTelegramBindTicket(tokenValue) }
                if (ticket.linked) {
                    VpnStateHolder.setTelegramLinked(true, tokenValue)
                    telegramBindWatch = false
                } else {
                    // Set while the ticket reports the token as not yet linked.
                    telegramBindWatch = true
                }
                val bot = ticket.botUsername.ifBlank { "ExampleHelper" }
                val uri = TelegramLinks.resolveOpenUrl(
                    apiUrl = ticket.url,
                    botUsername = bot,
                    code = ticket.code,
                )
                if (uri.isEmpty()) {
                    _errorMessage.value = "Telegram bot is not configured. Set telegram.botUsername on Control Plane."
                    return@launch
                }
                openUri(uri)
                return@launch
            } catch (e: Exception) {
                // Auth failures open nothing; other errors still open the bot link and also show
                // the error.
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
            val deepLink = TelegramLinks.botUrl("ExampleHelper")
            if (deepLink.isEmpty()) {
                _errorMessage.value = "Telegram bot is not configured. Ask support for the bot username."
                return@launch
            }
            openUri(deepLink)
        }
    }

    /**
     * Unlike logout, this keeps the check cache, so the false entry stored for this token stays.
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

    private fun restoreSessionFromCache(sessionToken: String) {
        token = sessionToken
        _isLoggedIn.value = true
        applyCachedCatalog()
        startInboxPolling()
    }

    private fun applyCachedCatalog() {
        // Does nothing once servers are loaded, so a populated list is never replaced by cached
        // data.
        if (_availableServers.value.isNotEmpty()) return
        val relay = VpnStateHolder.relayEnabled.value
        val servers = EndpointDirectory.shared.cachedCatalog()
            .ifEmpty { ServerCatalog.mergeWithEmbedded(emptyList()) }
        if (servers.isEmpty()) return
        _availableServers.value = servers.map { server ->
            hydrateServerPing(
                server = server,
                probePing = null,
                cachedPing = pingCache.get(server, relay)
            )
        }
        bindSelectedFromCatalog()
    }

    private fun isHardAuthFailure(e: Exception): Boolean {
        val statusValue = (e as? io.ktor.client.plugins.ResponseException)?.response?.status?.value
        return TokenCheckCache.isHardAuthFailure(e is GuestTokenException, statusValue, e.message)
    }

}

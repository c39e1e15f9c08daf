package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.TokenCheckCache

class VpnViewModel : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    private val _vpnTrigger = MutableStateFlow<String?>(null)

    // Full-chain latency in milliseconds, refreshed every 5s while
    // connected; null when the probe fails or is unavailable.
    private val _fullChainLatency = MutableStateFlow<Long?>(null)

    private var token: String? = VpnStateHolder.getToken()
    private var pingJob: Job? = null
    internal var fullChainLatencyJob: Job? = null

    private val fetchServersMutex = Mutex()

    // Cache of token validation results (see TokenCheckCache).
    // Declared after the StateFlows and the `token` var above so they're
    // initialized before it (Kotlin initializes properties in declaration
    // order).
    private val tokenCheck = TokenCheckCache { t ->
        ControlPlaneClient(controlPlaneUrls()).use { it.getUser(t) != null }
    }

    /** Re-fetch servers with forced pings, when logged in. */
    fun refreshServers() {
        if (_isLoggedIn.value) {
            viewModelScope.launch { fetchServers(forcePings = true) }
        }
    }

    private fun startPeriodicPings() {
        // Cancelling first keeps a single ping loop running when this is called again.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            // Refresh pings right away, then every 30s, while logged in
            // with servers available.
            while (isActive) {
                if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
                    refreshPings()
                }
                delay(30_000L)
            }
        }
    }

    /** Periodic full-chain latency, measured while tunneled. Updates every
     *  5s during the CONNECTED state; sets null on probe failure so the UI
     *  doesn't show stale/wrong numbers. */
    internal fun startFullChainLatencyMeasurement() {
        // Cancelling first keeps a single latency loop running.
        fullChainLatencyJob?.cancel()
        fullChainLatencyJob = viewModelScope.launch {
            while (isActive) {
                // When not connected the loop still wakes every 5s but skips the probe and leaves
                // the last value as it is.
                if (getStatus().value == VpnStatus.CONNECTED) {
                    try {
                        val cp = ControlPlaneClient(controlPlaneUrls())
                        val t0 = kotlin.time.TimeSource.Monotonic
                            .markNow()
                        kotlinx.coroutines.withTimeoutOrNull(3000L) {
                            cp.callBridgeHealthz()
                        }
                        val totalMs = t0.elapsedNow()
                            .inWholeMilliseconds
                        // Measurements near the timeout are treated as
                        // unavailable.
                        if (totalMs < 3500L) {
                            _fullChainLatency.value = totalMs
                        } else {
                            _fullChainLatency.value = null
                        }
                    } catch (e: Exception) {
                        _fullChainLatency.value = null
                    }
                }
                kotlinx.coroutines.delay(5_000L)
            }
        }
    }

    fun vpnTriggered(processed: String) {
        // Clears the trigger only if it still holds the processed value, so a newer trigger set in
        // the meantime is kept.
        _vpnTrigger.compareAndSet(processed, null)
    }

    /** Delegates to VpnStateHolder, which holds the status. */
    fun setStatus(status: VpnStatus) {
        VpnStateHolder.updateStatus(status)
    }

    fun login(email: String, pass: String) {
        viewModelScope.launch {
            // Clears any earlier error so a retry starts without a stale message.
            _errorMessage.value = null
            try {
                token = callControlPlane { cp -> cp.login(email, pass) }
                // A null login result is stored as an empty token and is not seeded into the
                // cache.
                val issuedToken = token ?: ""
                VpnStateHolder.setToken(issuedToken)
                // Seed the token-check cache with the freshly issued token.
                if (issuedToken.isNotEmpty()) tokenCheck.put(issuedToken, true)
                _isLoggedIn.value = true
                // Runs as a child coroutine so login completes without waiting for the fetch;
                // errors from the fetch are not caught by the catch below.
                launch { fetchServers() }
            } catch (e: Exception) {
                _errorMessage.value = "Login failed: ${e.message}"
            }
        }
    }

    fun loginOAuth(provider: String) {
        // No OAuth flow yet: treat as test-mode login.
        loginWithToken("test-token")
    }

    private suspend fun fetchServers(forcePings: Boolean = false) {
        // Concurrent callers never start a second fetch; they only wait for the running one, so
        // the server list they see afterwards comes from that fetch.
        if (!fetchServersMutex.tryLock()) {
            // A fetch is already in flight: wait for it to finish, then
            // re-ping if requested.
            fetchServersMutex.withLock { }
            if (forcePings) refreshPings(force = true)
            return
        }
        try {
            fetchServersLocked(forcePings)
        } finally {
            // Unlocking in finally covers exceptions and cancellation; a lock left held would make
            // every later caller wait forever.
            fetchServersMutex.unlock()
        }
    }

}

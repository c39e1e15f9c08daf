package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.ServerInfo

class VpnViewModel : ViewModel() {

    private val _isDiagnosing = MutableStateFlow(false)

    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    private val _diagnosticResults = MutableStateFlow<List<DiagnosticStep>>(emptyList())

    private var token: String? = null

    // Diagnostic logic
    enum class DiagnosticStatus { PENDING, RUNNING, SUCCESS, ERROR }
    
    fun selectAutoLocation() {
        // Remember the current server so a reconnect is only requested when the choice changes.
        val previousAddress = _selectedServer.value?.address
            ?: VpnStateHolder.lastServerAddress.value
        VpnStateHolder.setAutoSelectLocation(true)
        // Force skips the connected/connecting guard, because the user asked for auto location
        // explicitly and it must apply even mid-session.
        applyAutoLocationIfIdle(force = true)
        // If no best location could be picked and nothing was selected before, there is nothing to
        // switch to.
        val newAddress = _selectedServer.value?.address ?: return
        if (shouldReconnectOnServerChange(previousAddress, newAddress, VpnStateHolder.status.value)) {
            val label = _selectedServer.value?.location?.takeIf { it.isNotBlank() } ?: newAddress
            requestConnect("Switching to best location $label")
        }
    }

    private fun bindSelectedFromCatalog() {
        val servers = _availableServers.value
        // Swap in the catalog's current copy of the selected server by address so load and port
        // data stay fresh; a server no longer in the catalog keeps its old copy.
        _selectedServer.value?.let { sel ->
            servers.firstOrNull { it.info.address == sel.address }?.let { fresh ->
                _selectedServer.value = fresh.info
            }
        }
        when {
            VpnStateHolder.autoSelectLocation.value -> applyAutoLocationIfIdle()
            _selectedServer.value == null -> {
                // Fallback order: the last used address, then the lowest currentLoad, then the
                // first entry. An empty catalog leaves the selection null, and persisting then
                // does nothing.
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
        // The address, port and resolved TCP port are stored together so the last server can be
        // restored without the catalog.
        VpnStateHolder.setLastServer(server.address, server.port, server.resolvedTcpPort())
    }

    /** Selects the best location when auto location is on and the tunnel is idle, or always when forced. */
    private fun applyAutoLocationIfIdle(force: Boolean = false) {
        if (!VpnStateHolder.autoSelectLocation.value) return
        val status = VpnStateHolder.status.value
        // Without force, a live or starting tunnel is never re-pointed behind the user's back;
        // only the next idle catalog refresh applies the choice.
        if (!force && (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING)) return
        val best = pickBestLocation(_availableServers.value) ?: return
        _selectedServer.value = best.info
        persistSelectedServer()
    }

    /** Server to use for Connect — always re-resolved from live catalog when auto is on. */
    private fun resolvedConnectServer(): ServerInfo? {
        return if (VpnStateHolder.autoSelectLocation.value) {
            // If no best location can be picked, fall back to the current selection rather than
            // returning null.
            pickBestLocation(_availableServers.value)?.info ?: _selectedServer.value
        } else {
            _selectedServer.value
        }
    }

    fun runDiagnostics() {
        viewModelScope.launch {
            _isDiagnosing.value = true
            val steps = mutableListOf(
                DiagnosticStep("diag_cp_reachability", DiagnosticStatus.PENDING, description = "Checking connection to our central nodes."),
                DiagnosticStep("diag_auth", DiagnosticStatus.PENDING, description = "Verifying your access token."),
                DiagnosticStep("diag_dp_tcp", DiagnosticStatus.PENDING, description = "Testing connection to the selected server.")
            )
            // Publish a copy each time so collectors get a new list instead of the list this
            // coroutine keeps mutating.
            _diagnosticResults.value = steps.toList()

            // 1. Control plane reachability
            steps[0] = steps[0].copy(status = DiagnosticStatus.RUNNING)
            _diagnosticResults.value = steps.toList()
            var cpReachable = false
            var cpError = ""
            withContext(Dispatchers.IO) {
                // URLs are tried in order and the first reachable one stops the loop; if all fail,
                // cpError holds the last URL's error.
                for (url in controlPlaneUrls()) {
                    val result = NetworkUtils.probeControlPlane(url)
                    if (result.reachable) {
                        cpReachable = true
                        // Clear any error left by an earlier URL that failed.
                        cpError = ""
                        break
                    }
                    cpError = result.error ?: "Unknown error"
                }
            }
            if (cpReachable) {
                steps[0] = steps[0].copy(status = DiagnosticStatus.SUCCESS)
            } else {
                steps[0] = steps[0].copy(
                    status = DiagnosticStatus.ERROR,
                    error = cpError,
                    hint = "Our infrastructure might be blocked or your internet is down. Try switching to mobile data or another Wi-Fi."
                )
            }
            _diagnosticResults.value = steps.toList()

            // 2. Auth
            val t = token // Use the existing token
            if (t != null) {
                steps[1] = steps[1].copy(status = DiagnosticStatus.RUNNING)
                _diagnosticResults.value = steps.toList()
                try {
                    val cp = ControlPlaneClient(controlPlaneUrls())
                    // A failed authentication is expected to throw, which marks this step as
                    // ERROR.
                    cp.authenticate(t)
                    steps[1] = steps[1].copy(status = DiagnosticStatus.SUCCESS)
                } catch (e: Exception) {
                    steps[1] = steps[1].copy(
                        status = DiagnosticStatus.ERROR,
                        error = "Token invalid: ${e.message}",
                        hint = "Your token might have expired or was typed incorrectly. Try logging out and in again."
                    )
                }
            } else {
                steps[1] = steps[1].copy(status = DiagnosticStatus.ERROR, error = "Not logged in", hint = "Please log in first to test your access.")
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
                        NetworkUtils.probeNaiveAuth(selected)
                    }
                    steps[2] = steps[2].copy(status = DiagnosticStatus.SUCCESS)
                } catch (e: Exception) {
                    steps[2] = steps[2].copy(
                        status = DiagnosticStatus.ERROR,
                        error = "Port ${selected.resolvedTcpPort()} blocked",
                        hint = "The connection to this specific server is blocked. Try selecting a different location."
                    )
                }
            }
            _diagnosticResults.value = steps.toList()

            _isDiagnosing.value = false
        }
    }

}

package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.network.selector.SelectorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import world.invibe.ximera.DesktopLaunchFlags
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.vpn.ConnectionHealer

class VpnViewModel : ViewModel() {

    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    private val _vpnTrigger = MutableStateFlow<String?>(null)

    private var token: String? = null
    private val pingMutex = Mutex()
    internal val pingCache: ServerPingCache = ServerPingCache(InMemoryServerPingCacheStore())
    private var autoConnectAttempted = false
    private val _showKillSwitchHelp = MutableStateFlow(false)

    private suspend fun refreshPings(forceRefresh: Boolean = false) {
        pingMutex.withLock {
            val servers = _availableServers.value
            if (servers.isEmpty()) return
            // Relay is read once so the grouping keys and cache lookups agree for the whole pass.
            val relay = VpnStateHolder.relayEnabled.value
            // Servers that already have a result keep their status while remeasuring; only
            // unmeasured ones show as PINGING.
            withContext(Dispatchers.Main) {
                _availableServers.value = servers.map { s ->
                    if (s.hasPingResult) s else s.copy(status = ServerReachabilityStatus.PINGING)
                }
            }
            // Deduplicate identical endpoints so each endpoint is measured once.
            val uniqueEntries = servers.groupBy { ServerPingCache.endpointKey(it.info, relay) }
            // Only endpoints with no cached ping, or a stale one, are measured unless forceRefresh
            // is set; a missing cache entry makes the comparison with true fail, so it counts as
            // needing a measurement.
            val tasks = uniqueEntries.filter { (_, items) ->
                forceRefresh || pingCache.get(items.first().info, relay)?.let(pingCache::isFresh) != true
            }
            if (tasks.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    measureGroups(tasks, relay)
                }
            }
        }
    }

    /**
     * Applies a measured ping to every listed server whose address is in [addresses].
     * A null ping marks such servers without a ping result as offline.
     */
    internal fun applyPingToAddresses(addresses: Collection<String>, ping: Long?) {
        if (addresses.isEmpty()) return
        val targetAddresses = addresses.toHashSet()
        var changed = false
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
                    // A failed measurement never overwrites an earlier result; only servers never
                    // measured become OFFLINE.
                    current.hasPingResult -> current
                    else -> current.copy(status = ServerReachabilityStatus.OFFLINE, hasPingResult = true)
                }
            }
        }
        // Publishing and auto location run only when some listed server matched, so unknown
        // addresses cause no emission.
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
        measureHostPing(selectorManager, host, port)
    }

    fun toggleConnection() {
        val currentStatus = VpnStateHolder.status.value
        if (currentStatus == VpnStatus.DISCONNECTED || currentStatus == VpnStatus.ERROR) {
            requestConnect()
        } else {
            ConnectionHealer.cancel()
            _vpnTrigger.value = "" // "" signals to stop
        }
    }

    private fun requestConnect(reason: String = "Connect requested") {
        // Without a token nothing happens and no session is logged.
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

    fun maybeAutoConnectOnLaunch() {
        if (autoConnectAttempted) return
        if (VpnStateHolder.sessionKickCode.value == "connection_limit") return
        // The pending elevation flag is consumed even when auto-connect is then skipped.
        val pendingElevation = VpnStateHolder.consumePendingElevatedConnect()
        if (!shouldAttemptAutoConnect(
                pendingElevation,
                VpnStateHolder.autoConnect.value,
                DesktopLaunchFlags.backgroundService
            )
        ) {
            return
        }
        // Set before the delay so repeated calls during it cannot launch a second attempt.
        autoConnectAttempted = true
        viewModelScope.launch {
            // Short delay before connecting on launch
            delay(900L)
            val currentStatus = VpnStateHolder.status.value
            // Rechecked after the delay because toggleConnection would disconnect if a connection
            // had started meanwhile.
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
        if (enabled && isAndroidPlatform()) {
            _showKillSwitchHelp.value = true
        }
    }
}

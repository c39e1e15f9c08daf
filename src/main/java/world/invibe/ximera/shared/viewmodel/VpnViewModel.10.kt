package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.protocol.ServerInfo

// Catalog fetch and server selection logic of VpnViewModel.
//
// Members used here but declared elsewhere in the class:
//   fun controlPlaneUrls(): List<String>
//   private fun bindSelectedFromCatalog()
//   private fun persistSelectedServer()
//   private suspend fun refreshPings(force: Boolean)
//   private fun requestConnect(reason: String)
class VpnViewModel(internal val pingCache: ServerPingCache) : ViewModel() {

    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    private var token: String? = null
    @Volatile
    private var lastCatalogFetchAtMs = 0L

    private suspend fun fetchServersLocked(forcePings: Boolean) {
        // Without a token nothing is fetched and no fallback runs.
        val currentToken = token ?: return
        val relayOn = VpnStateHolder.relayEnabled.value
        val previousAll = _availableServers.value.associateBy { it.info.address }

        try {
            // One retry after refreshing bootstrap channels and the working URL; a second failure
            // falls to the outer fallback.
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
                // "…" marks an unknown location; blank or placeholder values stay "…".
                val prevLoc = old?.info?.location?.takeIf { it.isNotBlank() && it != "…" } ?: "…"
                hydrateServerPing(
                    s.copy(location = prevLoc),
                    old,
                    pingCache.get(s, relayOn),
                )
            }
            bindSelectedFromCatalog()
            // Stamped once the raw catalog is published, before resolving locations, so a later
            // failure there still counts as a fetch.
            lastCatalogFetchAtMs = getNowMillis()
            val catalogWithLocations = withContext(Dispatchers.IO) {
                resolveServers(catalog)
            }
            // Re-snapshot rather than reuse previousAll, so pings written while locations were
            // resolving carry over.
            val oldWithPing = _availableServers.value.associateBy { it.info.address }
            _availableServers.value = catalogWithLocations.map { s ->
                hydrateServerPing(s, oldWithPing[s.address], pingCache.get(s, relayOn))
            }
            bindSelectedFromCatalog()
            refreshPings(forcePings)
        } catch (e: Exception) {
            e.printStackTrace()
            val direct = EndpointDirectory.shared.cachedCatalog()
            // Cached catalog first, else the embedded list; if both are empty the current list is
            // left unchanged.
            val hydrated = direct.ifEmpty {
                ServerCatalog.mergeWithEmbedded(emptyList())
            }
            if (hydrated.isNotEmpty()) {
                _availableServers.value = hydrated.map { s ->
                    hydrateServerPing(s, previousAll[s.address], pingCache.get(s, relayOn))
                }
                bindSelectedFromCatalog()
                refreshPings(forcePings)
            }
        }
    }

    fun selectServer(server: ServerInfo) {
        // A manual pick turns off automatic location selection.
        VpnStateHolder.setAutoSelectLocation(false)
        // With nothing selected yet, compare against the last persisted address.
        val previous = _selectedServer.value?.address ?: VpnStateHolder.lastServerAddress.value
        // Computed before assignment because it compares against the outgoing address.
        val shouldRestart = shouldReconnectOnServerChange(previous, server.address, VpnStateHolder.status.value)
        _selectedServer.value = server
        persistSelectedServer()
        if (shouldRestart) {
            val label = server.location.ifBlank { server.address }
            requestConnect("Switching server to $label")
        }
    }
}

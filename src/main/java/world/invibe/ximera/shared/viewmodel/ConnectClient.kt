package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.viewModelScope
import world.invibe.ximera.shared.XimeraClient

internal suspend fun VpnViewModel.connectClient(token: String, preferred: String) {
    val old = client
    val next = XimeraClient(
        controlPlaneUrls(),
        token,
        preferred
    )
    // Start the new client first; if that fails, stop it, rethrow, and keep the old client.
    try {
        next.start(viewModelScope)
    } catch (e: Exception) {
        try {
            next.stop()
        } catch (_: Exception) {
        }
        throw e
    }
    // Errors while stopping the old client are ignored. Only its session is closed: the kill
    // switch and the system proxy are the new client's now, and a stop would undo them.
    try {
        old?.stopped = true
        old?.closeSession()
    } catch (_: Exception) {
    }
    client = next
}

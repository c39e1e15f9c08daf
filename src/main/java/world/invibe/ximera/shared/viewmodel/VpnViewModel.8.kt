package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.TokenDevice

class VpnViewModel : ViewModel() {
    private val _tokenDevices = MutableStateFlow<List<TokenDevice>>(emptyList())

    private val _devicesLoading = MutableStateFlow(false)

    private val _devicesError = MutableStateFlow<String?>(null)

    private val _deviceNoteSaving = MutableStateFlow(false)

    private val _isLoggedIn = MutableStateFlow(false)

    fun refreshInbox() {
        // Token read once here. The coroutine uses this value even if the saved token changes.
        val access = VpnStateHolder.savedToken.value
        if (access.isNotBlank() && _isLoggedIn.value) {
            viewModelScope.launch {
                try {
                    val res = callControlPlane { inbox(access) }
                    AppInbox.applyPoll(res.notifications, res.unread)
                } catch (e: Exception) {
                    ConnectionLog.w("Inbox poll failed: ${e.message}")
                }
            }
        }
    }

    /** Mark notifications as read locally, then acknowledge them on the server (best-effort). */
    fun markInboxRead(ids: List<Long>) {
        // An empty list makes no local or server call.
        if (ids.isEmpty()) return
        // Local read state changes first, even with no token or a failed ack. The server ack is
        // best-effort: failures are only logged and never retried.
        AppInbox.markReadLocal(ids)
        val access = VpnStateHolder.savedToken.value
        if (access.isBlank()) return
        viewModelScope.launch {
            try {
                callControlPlane { ackInbox(access, ids) }
            } catch (e: Exception) {
                ConnectionLog.w("Inbox ack failed: ${e.message}")
            }
        }
    }

    /** Hide the banner and mark it read if it was unread. */
    fun dismissInboxBanner() {
        // Captured before dismissBanner() so its id and read flag are still known after
        // dismissing.
        val current = AppInbox.banner.value
        AppInbox.dismissBanner()
        if (current != null && !current.read) markInboxRead(listOf(current.id))
    }

    /** Hide the banner without marking it read. */
    fun hideInboxBanner() {
        AppInbox.dismissBanner()
    }

    /** Local device id. */
    fun currentDeviceId(): String = currentDeviceInfo().deviceId

    /** Pull this account's authorized devices. */
    fun refreshDevices() {
        val access = VpnStateHolder.savedToken.value
        if (access.isBlank() || !_isLoggedIn.value) return
        viewModelScope.launch {
            _devicesLoading.value = true
            // Clear the old error when a reload starts. On failure the previous device list stays.
            _devicesError.value = null
            try {
                val res = callControlPlane { devices(access) }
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
        val access = VpnStateHolder.savedToken.value
        // Blank inputs report failure synchronously. Unlike the refresh calls, this does not check
        // login state.
        if (access.isBlank() || deviceId.isBlank()) {
            onDone(false)
            return
        }
        viewModelScope.launch {
            _deviceNoteSaving.value = true
            try {
                val updated = callControlPlane { updateDeviceNote(access, deviceId, note) }
                val current = _tokenDevices.value
                // Only entries with a matching id are replaced. If the device is not in the list,
                // the list is unchanged.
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
}

/*
 * Handles a frozen tunnel by one of two paths chosen by the kill-switch setting, reporting
 * progress through VpnStateHolder and ConnectionLog. Reconnect closes the session and restarts it
 * via client.startOnIo; kill switch records the failure and stops the client with blocking on. A
 * failure in either path stops the client with ERROR status unless it was already stopped.
 */
package world.invibe.ximera.shared

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException

import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.vpn.ConnectionHealPolicy
import world.invibe.ximera.shared.vpn.ConnectionHealer

/**
 * Реакция на зависший туннель: без Kill Switch — переподключение без зависшего хопа,
 * с Kill Switch — блокировка интернета и остановка. В любом случае сбрасывает `failingOver`.
 */
internal suspend fun tunnelFrozenFailover(client: XimeraClient, reason: String, scope: CoroutineScope) {
    try {
        try {
            if (!VpnStateHolder.killSwitchEnabled.value) {
                ConnectionLog.i("Failover: reconnecting without the frozen hop")
                VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
                VpnStateHolder.setHealUi(ConnectionHealPolicy.connectingUi(ConnectionHealer.isRu()))
                client.closeSession()
                client.startOnIo(scope, true)
                // The client may have been stopped while startOnIo ran; then the new session is
                // closed instead of reporting CONNECTED.
                if (!client.stopped) {
                    VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
                } else {
                    client.closeSession()
                }
                // Returning skips the kill-switch path; the finally block still clears
                // failingOver.
                return
            }
            ConnectionLog.w(
                "[Kill Switch] Туннель завис — интернет заблокирован. При следующем подключении этот вход будет пропущен.",
            )
            VpnStateHolder.recordTransportFailure("Tunnel frozen: $reason")
            // Блокируем интернет
            VpnStateHolder.setKillSwitchActive(true)
            client.stop(killSwitchActive = true)
            VpnStateHolder.updateStatus(VpnStatus.ERROR)
        } catch (e: Exception) {
            // Timeouts fall through as ordinary failures; any other cancellation is rethrown so
            // the coroutine ends.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            if (!client.stopped) {
                // Ends the heal that this failover began; it logs and records the failure.
                ConnectionHealer.finishFailure(null, Exception("Failover failed: ${e.message}", e))
                client.stop(killSwitchActive = false)
                VpnStateHolder.updateStatus(VpnStatus.ERROR)
            } else {
                // The client is already stopped, so only the error is logged.
                ConnectionLog.e("Failover failed: ${e.message}")
            }
        }
    } finally {
        client.failingOver = false
    }
}

/*
 * Turns a VPN status change that the policy counts as a failure into one quiet background feedback
 * report. start launches a single collector that compares each status with the previous one.
 * onStatus snapshots the failure context and schedules a delayed capture job, replacing any
 * pending one. sendReport rechecks the setting and rate limit under a mutex, builds the logs,
 * sends them and saves the send time only on success.
 */
package world.invibe.ximera.shared.viewmodel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.nowMillis
import world.invibe.ximera.getPlatform
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.util.settingsManager

/**
 * Automatic crash/failure reporting.
 *
 * Watches [VpnStateHolder.status] for a failure transition (as decided by
 * [ConnectionFailureReportPolicy.shouldCapture]) and, when autoSendCrashReports
 * is enabled, captures the connection log for a short window and then quietly
 * sends one feedback report containing the failed session's log.
 *
 * Sending is rate-limited by [ConnectionFailureReportPolicy.shouldSend] against
 * the persisted last-sent timestamp.
 *
 * Fire-and-forget: any failure here (network, server error) is only logged.
 */
object ConnectionFailureReporter {

    /**
     * The value is stored as a decimal string of milliseconds; a missing or unparsable value reads
     * as 0, which the rate limit treats as never sent.
     */
    private const val LAST_SENT_KEY = "auto_crash_report_last_sent_ms"

    /**
     * SupervisorJob keeps one failed child from cancelling the collector or later capture jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val startMutex = Mutex()
    private val sendMutex = Mutex()
    private var collectorJob: Job? = null
    private var captureJob: Job? = null

    fun start() {
        scope.launch {
            startMutex.withLock {
                // The check and the assignment both run under startMutex, so repeated or
                // concurrent start calls leave only one active collector.
                if (collectorJob?.isActive == true) return@launch
                collectorJob = scope.launch {
                    // A StateFlow emits its current value to a new collector first, so the first
                    // onStatus call normally compares a status with itself.
                    var prev: VpnStatus = VpnStateHolder.status.value
                    VpnStateHolder.status.collect { curr ->
                        onStatus(prev, curr)
                        prev = curr
                    }
                }
            }
        }
    }

    private fun onStatus(prev: VpnStatus, curr: VpnStatus) {
        // Only the exact code "connection_limit" is passed to the policy as a session kick.
        val codeIsConnectionLimit = VpnStateHolder.sessionKickCode.value == "connection_limit"
        val shouldCapture = ConnectionFailureReportPolicy.shouldCapture(
            enabled = VpnStateHolder.autoSendCrashReports.value,
            previous = prev,
            current = curr,
            sessionKick = codeIsConnectionLimit,
        )
        if (!shouldCapture) return

        // Snapshot the failure context now, before the capture delay.
        val failureSession = ConnectionLog.currentSessionFileName
        val reason = VpnStateHolder.disconnectReason.value
        val server = VpnStateHolder.lastServerAddress.value.ifBlank { null }

        // Cancelling the pending capture means a burst of failures inside the window yields one
        // report, built from the latest failure's snapshot.
        captureJob?.cancel()
        captureJob = scope.launch {
            ConnectionLog.i("Auto crash report: capturing logs for 2500ms")
            delay(ConnectionFailureReportPolicy.POST_FAILURE_CAPTURE_MS)
            // Once the delay has passed, a new failure that cancels captureJob can no longer abort
            // a send that is already under way.
            withContext(NonCancellable) {
                sendReport(prev, failureSession, reason, server)
            }
        }
    }

    private suspend fun sendReport(
        prev: VpnStatus,
        failureSession: String?,
        reason: String?,
        server: String?,
    ) {
        // Sends are serialised, so two reports cannot both read the same last-sent time and both
        // pass the rate limit.
        sendMutex.withLock {
            // The setting is read again at send time, so turning it off during the capture window
            // suppresses the report.
            val enabled = VpnStateHolder.autoSendCrashReports.value
            val settings = settingsManager
            val lastSent = settings.getString(LAST_SENT_KEY, "0").toLongOrNull() ?: 0L
            val logs = ConnectionFailureReportPolicy.assembleLogs(
                failureSessionFileName = failureSession,
                currentSessionFileName = ConnectionLog.currentSessionFileName,
                readSession = { ConnectionLog.readSessionLog(it) },
                liveLogs = ConnectionLog.entries.value.joinToString("\n"),
            )
            val now = nowMillis
            if (!ConnectionFailureReportPolicy.shouldSend(enabled, lastSent, now, logs)) return

            try {
                val userComment = ConnectionFailureReportPolicy.buildDescription(prev, reason, server)
                val req = FeedbackRequest(
                    userComment,
                    null,
                    logs,
                    getPlatform().name,
                    appVersionLabel,
                    getPlatform().hwid,
                    VpnStateHolder.savedToken.value.ifBlank { null },
                    failureSession ?: ConnectionLog.currentSessionFileName,
                )
                val res = ControlPlaneClient(controlPlaneUrls).sendFeedback(req)
                // The timestamp is written only after sendFeedback returns. A failed send leaves
                // it unchanged, so the next failure may still report.
                settings.setString(LAST_SENT_KEY, now.toString())
                ConnectionLog.i("Auto crash report sent (reportId=${res.reportId ?: "ok"})")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("Auto crash report failed: ${e.message}")
            }
        }
    }

}

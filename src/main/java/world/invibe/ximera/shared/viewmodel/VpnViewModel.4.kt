package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Instant
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.nowMillis
import world.invibe.ximera.platform
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.RoutingSuggestion
import world.invibe.ximera.shared.routing.RoutingSuggestionBuilder
import world.invibe.ximera.shared.routing.RoutingSuggestionDraft

class VpnViewModel : ViewModel() {

    private val _selectedSessionFileName = MutableStateFlow<String?>(null)

    private val _selectedSessionLogs = MutableStateFlow<List<String>>(emptyList())

    private val _bugReportState = MutableStateFlow<BugReportState>(BugReportState.Idle)

    private val _routingSuggestionState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    val routingSuggestionState: StateFlow<BugReportState> = _routingSuggestionState.asStateFlow()

    val installedApps: StateFlow<List<InstalledApp>> = _installedApps.asStateFlow()

    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    val appLabels: StateFlow<Map<String, String>> = _appLabels.asStateFlow()

    val vpnAwareScanning: StateFlow<Boolean> = _vpnAwareScanning.asStateFlow()

    private var client: XimeraClient? = null

    fun selectSession(fileName: String?) {
        _selectedSessionFileName.value = fileName
        if (fileName == null) {
            _selectedSessionLogs.value = emptyList()
        } else {
            val content = ConnectionLog.readSessionLog(fileName)
            // Blank lines are dropped, so an empty file shows as an empty list.
            _selectedSessionLogs.value = content.lines().filter { it.isNotBlank() }
        }
    }

    fun refreshSavedSessions() = ConnectionLog.refreshSavedSessions()

    fun openLogsFolder(): Boolean = ConnectionLog.openLogsFolder()

    fun deleteSession(fileName: String) {
        ConnectionLog.deleteSessionLog(fileName)
        // If the deleted session was open, the selection is cleared so its logs are no longer
        // shown.
        if (_selectedSessionFileName.value == fileName) selectSession(null)
    }

    fun resetBugReportState() { _bugReportState.value = BugReportState.Idle }

    fun sendBugReport(description: String, contact: String?, sessionFileName: String?) {
        viewModelScope.launch {
            _bugReportState.value = BugReportState.Sending
            try {
                // With no saved session chosen, the live in-memory entries are sent, one per line.
                val logsText = if (sessionFileName != null) {
                    ConnectionLog.readSessionLog(sessionFileName)
                } else {
                    ConnectionLog.entries.value.joinToString("\n")
                }
                val cp = ControlPlaneClient(controlPlaneUrls)
                val response = cp.sendFeedback(
                    FeedbackRequest(
                        message = description.trim(),
                        contact = contact?.trim()?.takeIf { it.isNotEmpty() },
                        logs = logsText,
                        platform = platform.name,
                        appVersion = appVersionLabel,
                        hwid = platform.hwid,
                        token = VpnStateHolder.savedToken.value.takeIf { it.isNotBlank() },
                        sessionFileName = sessionFileName ?: ConnectionLog.currentSessionFileName,
                    )
                )
                // A reply only counts as accepted if it has success set and a non-blank reportId.
                val reportId = response.reportId?.trim()?.takeIf { it.isNotEmpty() }
                if (response.success && reportId != null) {
                    _bugReportState.value = BugReportState.Success(reportId)
                } else {
                    _bugReportState.value = BugReportState.Error(
                        response.message?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Server did not accept the report"
                    )
                }
            } catch (e: Exception) {
                _bugReportState.value = BugReportState.Error(e.message ?: "Failed to send report")
            }
        }
    }

    fun resetRoutingSuggestionState() {
        // A reset is ignored while a send is in flight, so the pending result is not overwritten
        // by Idle mid-request.
        if (_routingSuggestionState.value is BugReportState.Sending) return
        _routingSuggestionState.value = BugReportState.Idle
    }

    fun buildRoutingSuggestion(region: String): RoutingSuggestionDraft {
        return RoutingSuggestionBuilder.build(
            region,
            platform.kind,
            appVersionLabel,
            VpnStateHolder.excludedApps.value,
            VpnStateHolder.excludedRoutes.value,
            _appLabels.value,
            Instant.fromEpochMilliseconds(nowMillis).toString(),
        )
    }

    fun sendRoutingSuggestion(suggestion: RoutingSuggestion) {
        // Repeat calls are dropped while Sending, so one suggestion is never submitted twice
        // concurrently.
        if (_routingSuggestionState.value is BugReportState.Sending) return
        // Sending is set before launch so that a second call made before the coroutine starts
        // already sees it.
        _routingSuggestionState.value = BugReportState.Sending
        viewModelScope.launch {
            _routingSuggestionState.value = try {
                val cp = ControlPlaneClient(controlPlaneUrls)
                val resp = cp.sendFeedback(RoutingSuggestionBuilder.feedbackRequest(suggestion))
                ConnectionLog.i("Routing suggestion sent (reportId=${resp.reportId})")
                // A missing reportId still counts as Success, with an empty id.
                BugReportState.Success(resp.reportId.orEmpty())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("Routing suggestion failed: ${e.message}")
                BugReportState.Error(e.message ?: "Failed to send")
            }
        }
    }

    fun clearConnectionLogs() = ConnectionLog.clear()

}

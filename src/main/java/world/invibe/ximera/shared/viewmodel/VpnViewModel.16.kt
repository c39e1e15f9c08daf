package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VpnViewModel : ViewModel() {

    /**
     * Read from the shared VpnStateHolder rather than owned here; this view model only observes
     * it.
     */
    private val status: StateFlow<VpnStatus> = VpnStateHolder.status

    // --- Speed Test State ---
    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)
    private val _liveSpeedMbps = MutableStateFlow(0.0)
    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)
    
    /**
     * Resets result, phase and live speed together, so no stale figure from the previous run
     * remains once the phase is back to IDLE.
     */
    fun clearSpeedTestResult() {
        _speedTestResult.value = null
        _speedTestPhase.value = SpeedTestPhase.IDLE
        _liveSpeedMbps.value = 0.0
    }

    // ── Bug Report State ────────────────────────────────────────────────


    sealed interface BugReportState {
        object Idle : BugReportState
        object Sending : BugReportState
        data class Success(val reportId: String) : BugReportState
        data class Error(val message: String) : BugReportState
    }

    // ── Diagnostic Data Models ──────────────────────────────────────────────


    data class DiagnosticStep(
        val name: String,
        val status: DiagnosticStatus,
        val message: String = "",
        val description: String = "",
        val errorHint: String = ""
    )

    enum class DiagnosticStatus {
        PENDING, RUNNING, SUCCESS, ERROR
    }

    enum class SpeedTestPhase {
        IDLE, PING, DOWNLOAD, UPLOAD, DONE
    }

    /**
     * Every field defaults to null, so a result can hold any subset of measurements, an error, or
     * both.
     */
    data class SpeedTestResult(
        val downloadMbps: Double? = null,
        val uploadMbps: Double? = null,
        val latencyMs: Long? = null,
        val error: String? = null
    )
}

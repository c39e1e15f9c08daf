/*
 * Turns VpnStateHolder's session byte counters into live download and upload rates, a connection
 * timer and a 30-point rate history, all published as StateFlows. onVpnStatusChanged starts
 * tracking on CONNECTED and stops it on any other status. startTracking fills the history with
 * zero points, then launches a ticker that, every second, flushes the counters, takes the byte
 * deltas, smooths them and appends a point. stopTracking cancels the ticker and resets every flow
 * to zero or empty.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import world.invibe.ximera.getNowMillis

/**
 * Telemetry tracker for live VPN traffic (download/upload speeds, duration, history graph).
 * Runs on a 1-second ticker coroutine when VPN is connected.
 */
object SpeedTelemetry {
    /**
     * The scope is private and never cancelled, so tracking can stop and start again in the same
     * scope; SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _speedDownBps = MutableStateFlow(0L)
    val speedDownBps: StateFlow<Long> = _speedDownBps.asStateFlow()

    private val _speedUpBps = MutableStateFlow(0L)
    val speedUpBps: StateFlow<Long> = _speedUpBps.asStateFlow()

    private val _speedHistory = MutableStateFlow<List<SpeedDataPoint>>(emptyList())
    val speedHistory: StateFlow<List<SpeedDataPoint>> = _speedHistory.asStateFlow()

    private val _connectionDurationSec = MutableStateFlow(0L)
    val connectionDurationSec: StateFlow<Long> = _connectionDurationSec.asStateFlow()

    /**
     * The running ticker; startTracking checks whether it is still active so that repeated calls
     * are ignored.
     */
    private var tickerJob: Job? = null
    private var connectionStartTime: Long = 0L

    /**
     * ERROR, CONNECTING and DISCONNECTED all stop tracking and reset the values.
     */
    fun onVpnStatusChanged(status: VpnStatus) {
        if (status == VpnStatus.CONNECTED) {
            startTracking()
        } else {
            stopTracking()
        }
    }

    fun startTracking() {
        // A repeated CONNECTED notice keeps the running ticker, its start time and its history as
        // they are.
        if (tickerJob?.isActive == true) return

        connectionStartTime = getNowMillis()
        _connectionDurationSec.value = 0L
        _speedDownBps.value = 0L
        _speedUpBps.value = 0L
        val initialPoints = mutableListOf<SpeedDataPoint>()
        val now = getNowMillis()
        // Adds 30 zero-rate points at now-29000 through now, one second apart, so the graph has
        // its full width from the start.
        for (i in 29 downTo 0) {
            initialPoints.add(SpeedDataPoint(now - i * 1000L, 0L, 0L))
        }
        _speedHistory.value = initialPoints
        
        tickerJob = scope.launch {
            // The baseline is read at launch, so the first delta counts only traffic that arrived
            // after the ticker started.
            var lastDown = VpnStateHolder.sessionBytesDown.value
            var lastUp = VpnStateHolder.sessionBytesUp.value

            while (isActive) {
                delay(1000L)

                // Refresh session counters
                VpnStateHolder.flushSessionTraffic()

                val curDown = VpnStateHolder.sessionBytesDown.value
                val curUp = VpnStateHolder.sessionBytesUp.value

                // Clamped at zero, so a counter that drops below its last value gives a rate of 0,
                // not a negative one.
                val rawDeltaDown = maxOf(0L, curDown - lastDown)
                val rawDeltaUp = maxOf(0L, curUp - lastUp)

                lastDown = curDown
                lastUp = curUp

                // Smooth telemetry via EMA filter
                val smoothedDown = (rawDeltaDown * 0.7 + _speedDownBps.value * 0.3).toLong()
                // Each new value is 70% of this tick's delta plus 30% of the previous value. For
                // example, a delta of 2000 after 1000 gives 1400 + 300 = 1700.
                val smoothedUp = (rawDeltaUp * 0.7 + _speedUpBps.value * 0.3).toLong()

                _speedDownBps.value = smoothedDown
                _speedUpBps.value = smoothedUp

                // Update duration
                val curTime = getNowMillis()
                // Whole seconds since startTracking, with the fraction dropped; a clock that steps
                // backwards shows 0.
                _connectionDurationSec.value = maxOf(0L, (curTime - connectionStartTime) / 1000L)

                // Append and trim history points
                val newPoint = SpeedDataPoint(
                    timestamp = curTime,
                    downBps = smoothedDown,
                    upBps = smoothedUp
                )

                // Keeps the newest 30 points and drops the oldest, so the seed points are all gone
                // after 30 ticks.
                val updatedHistory = (_speedHistory.value + newPoint).takeLast(30)
                _speedHistory.value = updatedHistory
            }
        }
    }

    /**
     * Setting the job to null lets the next startTracking pass its check and seed the history
     * again.
     */
    fun stopTracking() {
        tickerJob?.cancel()
        tickerJob = null
        _speedDownBps.value = 0L
        _speedUpBps.value = 0L
        _connectionDurationSec.value = 0L
        _speedHistory.value = emptyList()
    }
}

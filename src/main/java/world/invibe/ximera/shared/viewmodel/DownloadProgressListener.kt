package world.invibe.ximera.shared.viewmodel

import io.ktor.client.content.ProgressListener
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

/**
 * Compute download throughput from the progress callback.
 * Sampled at ~150ms intervals and smoothed with EWMA α=0.3 so the
 * live speed value doesn't jitter during bursts.
 */
internal class DownloadProgressListener(
    private var lastDlSampleTime: ValueTimeMark,
    private var lastDlBytes: Long,
    private var smoothedDlMbps: Double,
    private val viewModel: VpnViewModel,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        val now = TimeSource.Monotonic.markNow()
        val elapsed = (now - lastDlSampleTime).inWholeMilliseconds
        // Updates under 150 ms apart are ignored and leave the baseline in place, so a burst is
        // measured over at least one full window.
        if (elapsed >= 150L) {
            val delta = bytesSentTotal - lastDlBytes
            val sec = elapsed / 1000.0
            if (sec > 0) {
                // 750,000 bytes in 300 ms gives 750,000 × 8 / 0.3 / 1e6 = 20 Mbps.
                val inst = (delta * 8.0 / sec) / 1_000_000.0
                // EWMA: α=0.3 on the new reading, 0.7 on history.
                smoothedDlMbps = if (smoothedDlMbps == 0.0) inst
                    else smoothedDlMbps * 0.7 + inst * 0.3
                // With history at 10 and a reading of 20, the value becomes 10 × 0.7 + 20 × 0.3 =
                // 13.
                viewModel._liveSpeedMbps.value = smoothedDlMbps
            }
            lastDlSampleTime = now
            lastDlBytes = bytesSentTotal
        }
    }
}

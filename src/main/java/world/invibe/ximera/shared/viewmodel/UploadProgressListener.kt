/*
 * Turns cumulative upload byte counts from a Ktor progress callback into a smoothed
 * megabits-per-second figure, written to the view model's live speed state. Each instance keeps
 * its own reference sample, seeded by the caller.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.client.content.ProgressListener
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

/**
 * Compute upload throughput from the bytesSentTotal callback.
 * Sampled at ~150ms intervals and smoothed into the live speed value.
 */
internal class UploadProgressListener(
    private var lastUpSampleTime: ValueTimeMark,
    private var lastUpBytes: Long,
    private var smoothedUpMbps: Double,
    private val viewModel: VpnViewModel,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        val now = TimeSource.Monotonic.markNow()
        val elapsed = (now - lastUpSampleTime).inWholeMilliseconds
        // Earlier callbacks are ignored and the reference point is kept, so the next delta covers
        // the whole interval.
        if (elapsed >= 150L) {
            val delta = bytesSentTotal - lastUpBytes
            val sec = elapsed / 1000.0
            if (sec > 0) {
                // Example: 1,500,000 bytes over 0.3 s gives 1.5e6 × 8 / 0.3 / 1e6 = 40 Mbps.
                val inst = (delta * 8.0 / sec) / 1_000_000.0
                // A zero value counts as no history and takes the reading directly; otherwise 40
                // followed by 10 gives 31.
                smoothedUpMbps = if (smoothedUpMbps == 0.0) inst
                    else smoothedUpMbps * 0.7 + inst * 0.3
                viewModel._liveSpeedMbps.value = smoothedUpMbps
            }
            lastUpSampleTime = now
            lastUpBytes = bytesSentTotal
        }
    }
}

package world.invibe.ximera.shared.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.invibe.ximera.shared.XimeraClient

@StabilityInferred(parameters = 0)
class VpnViewModel : ViewModel() {

    internal var client: XimeraClient? = null
    private val _isSpeedTesting = MutableStateFlow(false)

    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)

    internal val _liveSpeedMbps = MutableStateFlow(0.0)

    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)

    /**
     * Measures latency, download and upload speed and publishes progress
     * through the speed test state flows.
     */
    fun runSpeedTest() {
        viewModelScope.launch {
            // Reset every flow before any network work so observers never mix a previous run's
            // result with the new phase.
            _isSpeedTesting.value = true
            _speedTestPhase.value = SpeedTestPhase.PING
            _liveSpeedMbps.value = 0.0
            _speedTestResult.value = null
            // A fresh client per run, closed in finally whether the test succeeds or fails.
            val httpClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 60000
                    connectTimeoutMillis = 15000
                    socketTimeoutMillis = 60000
                }
            }
            try {
                // 1. PING (latency)
                val latencies = mutableListOf<Long>()
                repeat(3) {
                    val start = kotlin.time.TimeSource.Monotonic.markNow()
                    // Zero bytes requested, so the timing is one round trip rather than a
                    // transfer.
                    httpClient.get("https://speed.cloudflare.com/__down?bytes=0")
                    latencies.add(start.elapsedNow().inWholeMilliseconds)
                    kotlinx.coroutines.delay(100)
                }
                // Mean of three round trips, truncated to whole milliseconds.
                val latencyMs = latencies.average().toLong()
                _speedTestResult.value = SpeedTestResult(latencyMs = latencyMs)

                // 2. DOWNLOAD — stream with progress to get live Mbps
                _speedTestPhase.value = SpeedTestPhase.DOWNLOAD
                val dlBytes = 10_000_000
                val dlStartTime = kotlin.time.TimeSource.Monotonic.markNow()
                var dlLastSampleTime = dlStartTime
                var dlLastBytes = 0L
                var dlMbpsSmoothed = 0.0

                val dlResponse = httpClient.get("https://speed.cloudflare.com/__down?bytes=$dlBytes") {
                    onDownload { bytesSent, _ ->
                        val now = TimeSource.Monotonic.markNow()
                        val elapsed = (now - dlLastSampleTime).inWholeNanoseconds / 1_000_000_000.0
                        // Sample at most every 0.3 s so short bursts do not make the live figure
                        // jump.
                        if (elapsed >= 0.3) {
                            val delta = bytesSent - dlLastBytes
                            val instantMbps = (delta * 8.0 / elapsed) / 1_000_000.0
                            // The first sample is taken as-is; later ones weight the new reading
                            // 0.6. Example: 40 then 50 gives 40*0.4 + 50*0.6 = 46 Mbps.
                            dlMbpsSmoothed = if (dlMbpsSmoothed == 0.0) instantMbps
                                else dlMbpsSmoothed * 0.4 + instantMbps * 0.6
                            _liveSpeedMbps.value = dlMbpsSmoothed
                            dlLastBytes = bytesSent
                            dlLastSampleTime = now
                        }
                    }
                }
                val body = dlResponse.body<ByteArray>()
                // At least 1 ms so the division below never divides by zero.
                val dlMs = dlStartTime.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
                // Uses the bytes actually received. Example: 10,000,000 bytes in 2,000 ms gives
                // 80,000,000 bits / 2 s = 40 Mbps.
                val downloadMbps = (body.size * 8.0 / (dlMs / 1000.0)) / 1_000_000.0
                _liveSpeedMbps.value = downloadMbps  // final value
                // copy keeps the latency already published; the fallback rebuilds it if the result
                // was cleared.
                _speedTestResult.value = _speedTestResult.value?.copy(downloadMbps = downloadMbps)
                    ?: SpeedTestResult(downloadMbps = downloadMbps, latencyMs = latencyMs)

                // 3. UPLOAD — stream with onUpload progress
                _speedTestPhase.value = SpeedTestPhase.UPLOAD
                _liveSpeedMbps.value = 0.0
                val upPayload = ByteArray(5_000_000) { 0x42 }
                val upStartTime = kotlin.time.TimeSource.Monotonic.markNow()
                var upLastSampleTime = upStartTime
                var upLastBytes = 0L
                var upMbpsSmoothed = 0.0

                httpClient.post("https://speed.cloudflare.com/__up") {
                    setBody(upPayload)
                    onUpload { bytesSent, _ ->
                        val now = TimeSource.Monotonic.markNow()
                        val elapsed = (now - upLastSampleTime).inWholeNanoseconds / 1_000_000_000.0
                        if (elapsed >= 0.3) {
                            val delta = bytesSent - upLastBytes
                            val instantMbps = (delta * 8.0 / elapsed) / 1_000_000.0
                            upMbpsSmoothed = if (upMbpsSmoothed == 0.0) instantMbps
                                else upMbpsSmoothed * 0.4 + instantMbps * 0.6
                            _liveSpeedMbps.value = upMbpsSmoothed
                            upLastBytes = bytesSent
                            upLastSampleTime = now
                        }
                    }
                }
                // Timed until post returns, so this includes waiting for the server's response.
                val upMs = upStartTime.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
                val uploadMbps = (upPayload.size * 8.0 / (upMs / 1000.0)) / 1_000_000.0
                // After upload the live figure shows the download speed again.
                _liveSpeedMbps.value = downloadMbps  // restore download number
                _speedTestResult.value = _speedTestResult.value?.copy(uploadMbps = uploadMbps)
                    ?: SpeedTestResult(downloadMbps = downloadMbps, uploadMbps = uploadMbps, latencyMs = latencyMs)

                _speedTestPhase.value = SpeedTestPhase.DONE
            } catch (e: Exception) {
                // Replaces the whole result, so figures measured before the failure are dropped.
                _speedTestResult.value = SpeedTestResult(
                    error = e.message ?: e::class.simpleName ?: "Speed test failed"
                )
                _speedTestPhase.value = SpeedTestPhase.IDLE
                _liveSpeedMbps.value = 0.0
            } finally {
                httpClient.close()
                _isSpeedTesting.value = false
                // Only a completed run stays DONE; every other exit ends in IDLE.
                if (_speedTestPhase.value != SpeedTestPhase.DONE) {
                    _speedTestPhase.value = SpeedTestPhase.IDLE
                }
            }
        }
    }

}

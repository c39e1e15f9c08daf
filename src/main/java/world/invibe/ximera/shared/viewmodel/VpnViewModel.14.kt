package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VpnViewModel : ViewModel() {
    private val _testLogs = MutableStateFlow<List<String>>(emptyList())

    private val _isTestingConnection = MutableStateFlow(false)

    /**
     * Performs a diagnostic connection test to the given URL and logs step-by-step connection details.
     */
    fun runConnectionTest(targetUrl: String = "https://www.google.com") {
        viewModelScope.launch {
            _isTestingConnection.value = true
            // Each run starts its own list, so earlier test logs are replaced rather than
            // appended.
            val logList = mutableListOf<String>()
            
            fun logTo(msg: String) {
                logList.add(msg)
                // Publish a fresh copy each time, because a StateFlow holding the same mutable
                // list instance would compare equal to itself and emit no update.
                _testLogs.value = logList.toList()
            }

            logTo("Starting connection test to: $targetUrl")
            
            val testClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 5000
                    connectTimeoutMillis = 5000
                    socketTimeoutMillis = 5000
                }
            }

            try {
                // Step 1: Parse URL
                logTo("Parsing URL...")
                val urlString = if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
                    targetUrl
                } else {
                    "https://$targetUrl"
                }
                
                // Step 2: Perform Request
                logTo("Sending HTTP GET request to $urlString...")
                // Monotonic time, so wall-clock changes cannot distort the measured duration.
                val startTime = kotlin.time.TimeSource.Monotonic.markNow()
                val response = testClient.get(urlString)
                val duration = startTime.elapsedNow().inWholeMilliseconds
                
                logTo("OK: HTTP ${response.status.value} ${response.status.description} (took ${duration}ms)")
            } catch (e: Exception) {
                logTo("Error: ${e::class.simpleName ?: "Exception"}")
                e.message?.let { logTo("Message: $it") }
                e.cause?.let { logTo("Cause: ${it::class.simpleName}: ${it.message}") }

                // Log common diagnostic analysis
                val errorMsg = e.message?.lowercase() ?: ""
                // Checked in this order on the lowercased message; a missing message becomes empty
                // and falls through to the generic analysis.
                if (errorMsg.contains("timeout") || errorMsg.contains("timed out")) {
                    logTo("Analysis: Connection timed out. This usually means packets are being dropped by a firewall, DPI, or the VPN data-plane server is unresponsive.")
                } else if (errorMsg.contains("refused") || errorMsg.contains("econnrefused")) {
                    logTo("Analysis: Connection refused. The target server or VPN proxy explicitly rejected the TCP connection.")
                } else if (errorMsg.contains("resolve") || errorMsg.contains("unknownhost") || errorMsg.contains("dns")) {
                    logTo("Analysis: DNS resolution failed. Check your DNS settings or if the system DNS resolver is blocked.")
                } else {
                    logTo("Analysis: Connection aborted. Check if local security software (antivirus, firewall) or your ISP is terminating the connection.")
                }
            } finally {
                // Runs on success and on any exception, so the client is always closed and the
                // testing flag always cleared.
                testClient.close()
                _isTestingConnection.value = false
            }
        }
    }


}

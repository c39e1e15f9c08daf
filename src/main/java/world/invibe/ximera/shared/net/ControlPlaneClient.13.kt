package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.PresenceRequest
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * HTTP client for the control plane. Pass one or more [baseUrls] for
 * fallback (tried in order until one works).
 */
class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    suspend fun reportPresence(
        token: String,
        sessionId: String,
        connId: Int,
        serverAddress: String,
        serverLocation: String,
    ) {
        suspend fun post(baseUrl: String): HttpResponse {
            val device = currentDeviceInfo()
            return client.post("$baseUrl/presence") {
                contentType(ContentType.Application.Json)
                setBody(PresenceRequest(
                    token = token, device_id = device.deviceId, session_id = sessionId,
                    conn_id = connId, server_address = serverAddress, server_location = serverLocation,
                ))
            }
        }
        var lastException: Exception? = null

        // Extra ConnectionLog output; disabled for presence reports
        val verboseLogging = false

        val cachedUrl = workingUrl
        // A cached URL no longer in baseUrls is ignored.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                val response = post(cachedUrl)
                if (!response.status.isSuccess()) ConnectionLog.w("CP presence HTTP ${response.status.value}")
                return
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (verboseLogging) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                // After clearing the cache, the loop below tries every URL, including this one
                // again.
                workingUrl = null
            }
        }
        for (url in baseUrls) {
            try {
                if (verboseLogging) ConnectionLog.i("CP try $url")
                val response = post(url)
                // A non-success status that returns without throwing is only logged; the URL still
                // counts as working and is cached.
                if (!response.status.isSuccess()) ConnectionLog.w("CP presence HTTP ${response.status.value}")
                workingUrl = url; if (verboseLogging) ConnectionLog.i("CP OK $url"); return
            } catch (e: Exception) {
                // A 401 or 403 means this URL answered and rejected the token, so other URLs would
                // fail the same way; remember the URL and rethrow instead of falling back.
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (verboseLogging) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        // lastException stays null only when baseUrls is empty, since every other failure either
        // rethrows or is recorded.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

}

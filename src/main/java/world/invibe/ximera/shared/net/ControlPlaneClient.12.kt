package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.InboxAckRequest
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient
) {
    // Process inbox acknowledgement: tries the cached working URL first, then each base URL in turn
    suspend fun ackInbox(token: String, ids: List<Long>) {
        // Connection log entries are not written for this call
        val debugLogging = false
        fun endpoint(base: String) = "$base/inbox/ack"
        suspend fun post(url: String) {
            // Device info is read again on every attempt.
            val device = currentDeviceInfo()
            client.post(endpoint(url)) {
                contentType(ContentType.Application.Json)
                setBody(
                    InboxAckRequest(
                        token = token,
                        deviceId = device.deviceId,
                        ids = ids
                    )
                )
            }
        }

        val cachedUrl = workingUrl
        // A cached URL no longer in baseUrls is ignored rather than used.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                // Empty ids count as success, so nothing is posted and the fallback loop is never
                // reached.
                if (ids.isNotEmpty()) post(cachedUrl)
                return
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (debugLogging) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                // The loop below still includes this URL, so it gets one more attempt in list
                // order.
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                if (debugLogging) ConnectionLog.i("CP try $url")
                if (ids.isNotEmpty()) post(url)
                // With empty ids no request is sent, so the first base URL is cached without ever
                // being contacted.
                workingUrl = url
                if (debugLogging) ConnectionLog.i("CP OK $url")
                return
            } catch (e: Exception) {
                // Auth failures mean the server was reached: remember it and stop trying fallbacks
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (debugLogging) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        // Only an empty baseUrls list leaves lastException null, giving the generic message.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }
}

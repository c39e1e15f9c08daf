package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.protocol.DeviceNoteRequest
import world.invibe.ximera.shared.protocol.DeviceNoteResponse
import world.invibe.ximera.shared.protocol.TokenDevice
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    companion object {
        /**
         * Shared by every instance. Another client's success is used only if this client's
         * baseUrls contains it.
         */
        var workingUrl: String? = null
    }

    suspend fun setDeviceNote(token: String, deviceId: String, note: String): TokenDevice {
        val logEnabled = false
        suspend fun requestNote(baseUrl: String): TokenDevice {
            val response = client.post("${baseUrl}/devices/note") {
                contentType(ContentType.Application.Json)
                setBody(DeviceNoteRequest(token, deviceId, note))
            }
            // Read before the status checks so failure messages can carry the server's reply.
            val raw = response.bodyAsText()
            when {
                isAuthFailure(response) -> throw ResponseException(response, "Invalid token")
                // This and other non-auth failures let the loop move on to the next URL.
                response.status.value == 404 -> throw Exception("Device is not registered")
                !response.status.isSuccess() -> throw Exception("Device note failed: $raw")
            }
            val json = Json { ignoreUnknownKeys = true }
            val payload = json.decodeFromString<DeviceNoteResponse>(raw)
            return payload.device ?: throw Exception("Device note failed")
        }

        // Try the last URL that worked before falling back to the full list.
        workingUrl?.let { cached ->
            if (baseUrls.contains(cached)) {
                try {
                    return requestNote(cached)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                    if (logEnabled) ConnectionLog.w("CP cache $cached failed: ${e.message}")
                    // Any failure here, auth included, clears the cache. The loop below then
                    // retries every URL, including this one.
                    workingUrl = null
                }
            }
        }

        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                if (logEnabled) ConnectionLog.i("CP try $baseUrl")
                return requestNote(baseUrl).also {
                    workingUrl = baseUrl
                    if (logEnabled) ConnectionLog.i("CP OK $baseUrl")
                }
            } catch (e: Exception) {
                // A 401 or 403 means the server answered but refused the token, and other URLs
                // would answer the same way. So keep this URL and stop.
                if (e is ResponseException && e.response.status in listOf(HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                if (logEnabled) ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }
        // lastException is null only when baseUrls is empty.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }
}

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
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.protocol.DevicesListRequest
import world.invibe.ximera.shared.protocol.DevicesResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient
) {

    suspend fun listDevices(token: String): DevicesResponse {
        // When true, every attempt is also traced to ConnectionLog
        val dbg = false
        // Try cached URL first if it exists and is still one of the base URLs
        val cachedUrl = workingUrl
        // Only reuse the cached URL if it is still configured; a cached URL not in this list is
        // skipped and the full scan runs.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
             try {
                 val response = client.post("$cachedUrl/devices") {
                    contentType(ContentType.Application.Json)
                    setBody(DevicesListRequest(token))
                }
                // The body is read before the status checks so failure messages carry the server's
                // text.
                val text = response.bodyAsText()
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                if (response.status.isSuccess()) {
                    // Extra fields in the reply are ignored rather than failing the decode.
                    return Json { ignoreUnknownKeys = true }.decodeFromString<DevicesResponse>(text)
                }
                throw Exception("Devices failed: $text")
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (dbg) ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                // Any failure here, auth included, clears the cache and falls through to the scan
                // below, which may retry this same URL.
                workingUrl = null 
            }
        }

        var lastException: Exception? = null

        // The order of baseUrls is the fallback priority.
        for (baseUrl in baseUrls) {
            try {
                if (dbg) ConnectionLog.i("CP try $baseUrl")
                val response = client.post("$baseUrl/devices") {
                    contentType(ContentType.Application.Json)
                    setBody(DevicesListRequest(token))
                }
                val text = response.bodyAsText()
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                if (!response.status.isSuccess()) throw Exception("Devices failed: $text")
                
                val result = Json { ignoreUnknownKeys = true }.decodeFromString<DevicesResponse>(text)
                // Cached only after the body decodes, so a URL returning unparseable replies is
                // not remembered.
                workingUrl = baseUrl // Cache the successful URL
                if (dbg) ConnectionLog.i("CP OK $baseUrl")
                return result
            } catch (e: Exception) {
                // An auth error is not a connection failure: remember this URL and rethrow without trying fallbacks
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                if (dbg) ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }

        // With an empty baseUrls no attempt runs, so the generic message is thrown.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

}

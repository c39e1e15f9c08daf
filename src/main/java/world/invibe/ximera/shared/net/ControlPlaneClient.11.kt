package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.InboxPollRequest
import world.invibe.ximera.shared.protocol.InboxResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient
) {
    suspend fun fetchInbox(token: String): InboxResponse {
        // Verbose connection logging is switched off
        val showFallbackLogs = false

        // 1. Try cached working URL if available
        workingUrl?.let { url ->
            if (baseUrls.contains(url)) {
                // The cached URL is used only while it is still one of baseUrls.
                try {
                    return fetchFrom(url, token)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $url failed, clearing cache... Error: ${e.message}")
                    if (showFallbackLogs) {
                        ConnectionLog.w("CP cache $url failed: ${e.message}")
                    }
                    // The loop below tries every URL in order, including this one again.
                    workingUrl = null // Clear failed cache
                }
            }
        }

        // 2. Fallback: Try all URLs in order
        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                if (showFallbackLogs) ConnectionLog.i("CP try $url")
                val response = fetchFrom(url, token)
                // Success! Cache it
                workingUrl = url
                if (showFallbackLogs) ConnectionLog.i("CP OK $url")
                return response
            } catch (e: Exception) {
                // A 401 or 403 means the server was reached but rejected the token, so other URLs
                // would reject it too; the URL is cached and the error is rethrown instead of
                // falling back.
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                // Failed, try next
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (showFallbackLogs) ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        
        // lastException is null only when baseUrls is empty.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    private suspend fun fetchFrom(baseUrl: String, token: String): InboxResponse {
        val inboxResponse = postInbox(baseUrl, token)
        // The body is read before the status checks so failure messages can include it.
        val responseText = inboxResponse.bodyAsText()
        // Auth failures are raised as ResponseException so fetchInbox can tell them apart from
        // plain failures and stop the fallback.
        if (isAuthFailure(inboxResponse)) {
            throw ResponseException(inboxResponse, "Invalid token")
        }
        if (!inboxResponse.status.isSuccess()) {
            throw Exception("Inbox failed: $responseText")
        }
        val json = Json {
            // Fields the response adds beyond InboxResponse are skipped instead of failing
            // decoding.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        return json.decodeFromString<InboxResponse>(InboxResponse.serializer(), responseText)
    }

    private suspend fun postInbox(baseUrl: String, token: String): HttpResponse {
        val deviceInfo = currentDeviceInfo()
        val request = InboxPollRequest(
            token = token,
            device_id = deviceInfo.deviceId,
            device_push_token = deviceInfo.pushToken,
            device_platform = deviceInfo.pushPlatform
        )
        return client.post {
            url("$baseUrl/inbox")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }
}

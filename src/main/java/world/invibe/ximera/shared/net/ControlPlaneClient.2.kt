package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import world.invibe.ximera.shared.protocol.LoginRequest
import world.invibe.ximera.shared.protocol.LoginResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient
) {
    // Logs in against the control plane: tries the cached working URL first,
    // then every base URL in turn, and returns the session token.
    suspend fun login(email: String, pass: String): String {
        // Try cached working URL first
        workingUrl?.let { cachedUrl ->
            if (cachedUrl in baseUrls) {
                // The cached URL is used only while it is still in baseUrls. Any exception here,
                // including a 401/403, falls through to the loop below.
                try {
                    return client.post("$cachedUrl/login") {
                        contentType(ContentType.Application.Json)
                        setBody(LoginRequest(email, pass))
                    }.body<LoginResponse>().token
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                    ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                    // With the cache cleared, the loop retries every base URL in list order,
                    // including this one.
                    workingUrl = null
                    // Continue to try other URLs
                }
            }
        }

        // Try each URL until one succeeds
        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                ConnectionLog.i("CP try $baseUrl")
                val response: LoginResponse = client.post("$baseUrl/login") {
                    contentType(ContentType.Application.Json)
                    setBody(LoginRequest(email, pass))
                }.body()
                // Cache this working URL
                workingUrl = baseUrl
                ConnectionLog.i("CP OK $baseUrl")
                return response.token
            } catch (e: Exception) {
                // If the server explicitly rejected the credentials (401/403), propagate
                // immediately — trying other URLs won't help.
                if (e is ResponseException) {
                    val status = e.response.status
                    if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
                        // Cache the URL even on a 401/403, because it did answer and the next
                        // login should go straight to it. The rejection is still rethrown.
                        workingUrl = baseUrl
                        throw e
                    }
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                // Only the last failure is rethrown. The generic message is thrown only when
                // baseUrls is empty.
                lastException = e
            }
        }

        // All URLs failed
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

}

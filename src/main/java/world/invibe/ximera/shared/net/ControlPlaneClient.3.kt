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

class ControlPlaneClient internal constructor(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    /**
     * OAuth login. Posts the [provider] and authorization [code] to `/oauth`
     * and returns the session token from the response. The cached working URL
     * is tried first, then each base URL in turn.
     */
    suspend fun loginOAuth(provider: String, code: String): String {
        suspend fun attempt(url: String): String {
            val response = client.post("$url/oauth") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(provider = provider, code = code))
            }
            return response.body<LoginResponse>().token
        }

        val cached = workingUrl
        // The cache lives in the companion object, so it is shared by every instance; a URL cached
        // by a client with a different list is skipped here.
        if (cached != null && cached in baseUrls) {
            // Any failure here, including a 401 or 403, clears the cache and falls through to the
            // full list, so the cached URL is tried once more in list order.
            try { return attempt(cached) } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cached failed: ${e.message}")
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                ConnectionLog.i("CP try $url")
                val token = attempt(url)
                workingUrl = url // Cache only after a successful login
                ConnectionLog.i("CP OK $url")
                return token
            } catch (e: Exception) {
                // Other errors move on to the next URL, and only the last one is rethrown.
                if (e is ResponseException &&
                    (e.response.status == HttpStatusCode.Unauthorized ||
                     e.response.status == HttpStatusCode.Forbidden)
                ) {
                    workingUrl = url // Auth rejections are not retried on other servers; the URL is still cached
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }
        // With an empty list, no attempt is made and the generic message is thrown.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    companion object {
        // Base URL that last worked, tried first on the next call
        var workingUrl: String? = null
    }
}

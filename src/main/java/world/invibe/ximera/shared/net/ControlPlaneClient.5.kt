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
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.TelegramBindTicketResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    suspend fun createTelegramBindTicket(token: String): TelegramBindTicketResponse {
        suspend fun attempt(url: String): TelegramBindTicketResponse {
            val response = client.post("$url/telegram/bind-ticket") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequest(token, currentDeviceInfo()))
            }
            // Read before the status checks so failure messages can include the server's text.
            val body = response.bodyAsText()
            if (response.isAuthFailure()) {
                if (body.guestAuthRejected()) throw GuestTokenException()
                throw ResponseException(response, "Invalid token")
            }
            if (!response.status.isSuccess()) throw Exception("Telegram bind ticket failed: $body")
            // Unknown response fields are ignored instead of failing the decode.
            return Json { ignoreUnknownKeys = true }.decodeFromString<TelegramBindTicketResponse>(body)
        }

        // Fast path: try the known-good URL first.
        workingUrl?.takeIf { it in baseUrls }?.let { cachedUrl ->
            try {
                // Any failure here, auth errors included, clears the cache, and the full pass
                // below tries every URL again, this one too.
                return attempt(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }

        // Full retry pass.
        var lastException: Exception? = null

        for (url in baseUrls) {
            try {
                ConnectionLog.i("CP try $url")
                val result = attempt(url)
                workingUrl = url
                ConnectionLog.i("CP OK $url")
                return result
            } catch (e: Exception) {
                // A 401 or 403 means this server answered, so it is cached as working and the
                // error is rethrown at once; other URLs are not tried.
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }

        // lastException stays null only when baseUrls is empty.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

    /**
     * Shared by every instance in the process, so one client's success or failure changes where
     * the others start.
     */
    companion object {
        // Cache the last working URL
        var workingUrl: String? = null
    }
}

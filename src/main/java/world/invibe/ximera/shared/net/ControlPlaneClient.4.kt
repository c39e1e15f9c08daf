package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.vpn.CatalogRefreshPolicy

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient
) {

    companion object {
        @Volatile private var lastTelegramLogLinked: Boolean? = null
        @Volatile private var lastTelegramLogGuest: Boolean? = null
    }

    private fun guestAuthRejected(body: String) =
        body.contains("Guest tokens cannot authenticate", ignoreCase = true)

    suspend fun fetchCatalog(token: String): CatalogResponse {
        suspend fun request(url: String): HttpResponse = client.post("$url/catalog") {
            contentType(ContentType.Application.Json)
            setBody(AuthRequest(token, currentDeviceInfo()))
        }
        suspend fun parse(response: HttpResponse): CatalogResponse {
            // The body is read before the status check so that error messages can include the
            // server text.
            val raw = response.bodyAsText()
            if (isAuthFailure(response)) {
                if (guestAuthRejected(raw)) throw GuestTokenException()
                throw ResponseException(response, "Invalid token")
            }
            if (!response.status.isSuccess()) {
                throw Exception("Catalog failed: $raw")
            }
            val parsed = Json { ignoreUnknownKeys = true }.decodeFromString<CatalogResponse>(raw)
            EndpointDirectory.shared.absorbFromControlPlane(
                parsed.controlPlaneUrls,
                parsed.servers,
            )

            // Also accept the linked flag as it appears in the raw body
            val compactResponse = raw.replace(" ", "")
            // Guests are never reported as linked. The raw check strips spaces so
            // "telegramLinked": true or 1 still counts when the parsed flag is false.
            val linked = !parsed.guest && (
                parsed.telegramLinked ||
            compactResponse.contains("\"telegramLinked\":true") ||
            compactResponse.contains("\"telegramLinked\":1")
            )
            if (CatalogRefreshPolicy.shouldLogTelegramStatus(
                    lastTelegramLogLinked,
                    lastTelegramLogGuest,
                    linked,
                    parsed.guest,
                )
            ) {
                lastTelegramLogLinked = linked
                lastTelegramLogGuest = parsed.guest
                ConnectionLog.i("Telegram linked=$linked guest=${parsed.guest}")
            }
            // This only sets the linked state. A response without the flag never clears it.
            if (linked) {
                VpnStateHolder.setTelegramLinked(true, token)
            }
            // Traffic quota is applied only for non-guest tokens.
            if (!parsed.guest) {
                applyTrafficQuota(
                    AuthResponse(
                        servers = parsed.servers,
                        usedBytes = parsed.usedBytes,
                        trafficLimit = parsed.trafficLimit,
                        trafficHistory = parsed.trafficHistory
                    ),
                    token
                )
            }
            return parsed
        }

        // Try the last working URL first
        val cachedUrl = workingUrl
        // The cached URL is used only while it is still in baseUrls. Any failure, auth included,
        // clears the cache and falls through to the full loop, which tries that URL again.
        if (cachedUrl != null && baseUrls.contains(cachedUrl)) {
            try {
                return parse(request(cachedUrl))
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        for (url in baseUrls) {
            ConnectionLog.i("CP try $url")
            try {
                val response = request(url)
                val parsed = parse(response)
                workingUrl = url
                ConnectionLog.i("CP OK $url")
                return parsed
            } catch (e: Exception) {
                // A 401/403 means the server answered, so the URL is cached and the error is
                // rethrown without trying the other URLs, since they would reject the same token.
                if (e is ResponseException && 
                   (e.response.status == HttpStatusCode.Unauthorized || 
                    e.response.status == HttpStatusCode.Forbidden)) {
                   workingUrl = url
                   throw e
                }

                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $url: ${e.message}")
                lastException = e
            }
        }

        // lastException is null only when baseUrls is empty, so the fallback message then lists no
        // URLs.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }
}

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

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    suspend fun getServers(token: String): List<ServerInfo> {
        val response = fetchCatalog(token)
        return ServerCatalog.mergeWithEmbedded(response.servers.filter { it.address != "127.0.0.1" })
    }


    suspend fun authenticate(token: String, preferredServerAddress: String?): SessionParameters {
        suspend fun attempt(baseUrl: String): SessionParameters {
            ConnectionLog.i("CP auth POST $baseUrl/auth")
            val response: HttpResponse = client.post("$baseUrl/auth") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequest(token, currentDeviceInfo()))
            }
            val rawJson = response.bodyAsText()
            // Only the length is printed here; the error log below shows at most 160 chars.
            println("RAW AUTH RESPONSE: <${rawJson.length} chars>")
            if (!response.status.isSuccess()) {
                ConnectionLog.e("CP auth HTTP ${response.status.value}: ${rawJson.take(160)}")
                // A rejected guest token gets its own exception type.
                if (guestAuthRejected(rawJson)) {
                    throw GuestTokenException()
                }
                // Only this path throws a ResponseException, which the loop checks for 401/403 to
                // stop the search.
                if (isAuthFailure(response)) throw ResponseException(response, "Invalid token")
                throw Exception("Auth failed: $rawJson")
            }
            // Unknown keys are ignored so extra fields in the reply do not fail decoding.
            val jsonParser = Json { ignoreUnknownKeys = true }
            val auth = jsonParser.decodeFromString<AuthResponse>(rawJson)
            EndpointDirectory.shared.absorbFromControlPlane(auth.controlPlaneUrls, auth.servers)
            applyTrafficQuota(auth, token)

            // This check runs after the endpoint directory and traffic quota are updated, so those
            // updates stay even when the secret is missing.
            if (auth.masterSecret.isNullOrBlank()) {
                throw Exception("Server returned empty master secret. Check your account status.")
            }

            // A blank host becomes null, so pickAuthServer gets no host hint.
            val usedCpHost = hostFromBaseUrl(baseUrl).ifBlank { null }
            // Loopback entries are dropped before merging, the same as in getServers.
            val rawServers = auth.servers.filter { it.address != "127.0.0.1" }
            val filteredServers = ServerCatalog.mergeWithEmbedded(rawServers)
                .map { it.withRelayFallback() }

            val selectedServer = pickAuthServer(filteredServers, preferredServerAddress, usedCpHost)

            ConnectionLog.i(
                "CP auth OK session=${auth.sessionId?.take(8)}… connId=${auth.connId} " +
                    "server=${selectedServer.address} catalog=${filteredServers.size} " +
                    "ticket=${auth.ticket?.length ?: 0}B",
            )
            return SessionParameters(
                sessionId = auth.sessionId ?: "",
                connId = auth.connId,
                masterSecret = auth.masterSecret?.hexToByteArray() ?: ByteArray(0),
                ticket = auth.ticket,
                server = selectedServer.withRelayFallback(),
                servers = filteredServers,
            )
        }

        // The cached URL is used only while it is still configured. Any failure clears it, and the
        // loop below then retries every URL, including this one.
        workingUrl?.let { cached ->
            if (cached in baseUrls) {
                try {
                    return attempt(cached)
                } catch (e: Exception) {
                    println("[ControlPlaneClient] Cached URL $cached failed, clearing cache... Error: ${e.message}")
                    ConnectionLog.w("CP cache $cached failed: ${e.message}")
                    workingUrl = null
                }
            }
        }

        // Try every configured URL; a 401/403 stops the search at once.
        var lastException: Exception? = null
        for (baseUrl in baseUrls) {
            try {
                ConnectionLog.i("CP try $baseUrl")
                val result = attempt(baseUrl)
                workingUrl = baseUrl
                ConnectionLog.i("CP OK $baseUrl")
                return result
            } catch (e: Exception) {
                // A 401/403 means this host answered, so it is cached as working and the error is
                // rethrown without trying the remaining URLs.
                if (e is ResponseException && (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = baseUrl
                    throw e
                }
                println("[ControlPlaneClient] Failed to connect to $baseUrl, trying fallback... Error: ${e.message}")
                ConnectionLog.w("CP fail $baseUrl: ${e.message}")
                lastException = e
            }
        }

        // With an empty baseUrls the loop never runs, so this generic error is thrown.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }
}

/*
 * Registers a data-plane session with the server by POSTing the crypto manager's exported
 * registration keys, as hex, to the server's API port at /sessions. One shared HTTP client with
 * JSON content negotiation and timeouts serves every call. register returns true for any 2xx reply
 * and false on an error status or any exception, logging each outcome. registerForConnect
 * registers only when no session ticket is present, and shouldRegisterAfterHandshakeReject tells
 * callers when a ticketed handshake that was rejected should fall back to registering.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.crypto.CryptoRegistrationKeys
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog

internal object DataPlaneSessionRegistrar {
    private val json = Json { ignoreUnknownKeys = true }

    private val client: HttpClient = createPlatformHttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout)
    }

    suspend fun register(
        params: SessionParameters,
        crypto: CryptoManager,
        timeoutMs: Long = 12_000
    ): Boolean {
        val keys: CryptoRegistrationKeys = crypto.exportRegistrationKeys()
        // The port comes from resolvedApiPort(), not from the server's address field.
        val apiPort = params.server.resolvedApiPort()
        val url = "http://${params.server.address}:$apiPort/sessions"

        return try {
            ConnectionLog.i("DP register POST $url connId=${params.connId} timeout=${timeoutMs}ms")
            val response = client.preparePost(url) {
                contentType(ContentType.Application.Json)
                // The ticket header is sent only when a ticket is non-null and non-blank.
                if (!params.ticket.isNullOrBlank()) {
                    header("X-Session-Ticket", params.ticket)
                }
                timeout {
                    requestTimeoutMillis = timeoutMs
                    // Connect and socket timeouts are capped at 5 s, so 12000 gives 5000 each and
                    // 3000 gives 3000 each.
                    connectTimeoutMillis = minOf(timeoutMs, 5_000L)
                    socketTimeoutMillis = minOf(timeoutMs, 5_000L)
                }
                setBody(
                    RegisterSessionRequest(
                        sessionId = params.sessionId,
                        connId = params.connId,
                        keyLen = keys.keyLenHex,
                        keyData = keys.keyDataHex,
                        keyPad = keys.keyPadHex
                    )
                )
            }.execute()
            // Any 2xx status counts as success, 201 included.
            val ok = response.status == HttpStatusCode.Created || response.status.isSuccess()
            if (ok) {
                ConnectionLog.i("DP register OK (${response.status.value})")
            } else {
                val status = response.status.value
                val body = response.bodyAsText()
                // Only the first 120 characters of the error body are logged.
                ConnectionLog.w("DP register HTTP $status: ${body.take(120)}")
            }
            ok
        } catch (e: Exception) {
            ConnectionLog.w("DP register failed: ${e.message}")
            false
        }
    }

    /**
     * True only when the ticket is null or blank.
     */
    fun shouldAttemptRegister(ticket: String?): Boolean = ticket.isNullOrBlank()

    fun shouldRegisterAfterHandshakeReject(ticket: String?, error: Throwable): Boolean =
        !ticket.isNullOrBlank() && StealthHandshake.isHandshakeRejected(error)

    suspend fun registerForConnect(params: SessionParameters, crypto: CryptoManager): Boolean {
        // When a ticket is present, no request is made and the result is false.
        if (!shouldAttemptRegister(params.ticket)) {
            ConnectionLog.i("DP register skipped — ticket-first handshake")
            return false
        }
        return register(params, crypto, timeoutMs = 12_000)
    }
}

package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.protocol.SniDomainsResponse
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * baseUrls order sets fallback priority.
 */
class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {

    /**
     * Fetches the SNI domain list, trying the cached working base URL first and then each
     * configured base URL in turn.
     */
    suspend fun getSniDomains(token: String): List<SniDomain> {
        // Connection-log output is switched off for this request.
        val logToConnectionLog = false

        suspend fun fetch(url: String): List<SniDomain> {
            val response = client.get("$url/sni-domains") {
                header("Authorization", "Bearer $token")
                timeout { }
            }
            // Any non-2xx status counts as a failure, so the caller falls through to the next URL.
            if (!response.status.isSuccess()) {
                throw Exception("Failed to fetch SNI domains: HTTP ${response.status.value}")
            }
            return response.body<SniDomainsResponse>().domains
        }

        val cachedUrl = workingUrl
        // The cached URL is used only while it is still configured; after a failure the full list
        // is tried, including that URL again.
        if (cachedUrl != null && cachedUrl in baseUrls) {
            try {
                return fetch(cachedUrl)
            } catch (e: Exception) {
                println("[ControlPlaneClient] Cached URL $cachedUrl failed, clearing cache... Error: ${e.message}")
                if (logToConnectionLog) {
                    ConnectionLog.w("CP cache $cachedUrl failed: ${e.message}")
                }
                workingUrl = null
            }
        }

        var lastException: Exception? = null
        for (url in baseUrls) {
            try {
                if (logToConnectionLog) {
                    ConnectionLog.i("CP try $url")
                }
                val result = fetch(url)
                workingUrl = url
                if (logToConnectionLog) {
                    ConnectionLog.i("CP OK $url")
                }
                return result
            } catch (e: Exception) {
                // A 401 or 403 means this URL answered but refused the token, so it is kept as the
                // working URL and the error is rethrown instead of trying other URLs.
                if (e is ResponseException &&
                    (e.response.status == HttpStatusCode.Unauthorized ||
                            e.response.status == HttpStatusCode.Forbidden)) {
                    workingUrl = url
                    throw e
                }

                println("[ControlPlaneClient] Failed to connect to $url, trying fallback... Error: ${e.message}")
                if (logToConnectionLog) {
                    ConnectionLog.w("CP fail $url: ${e.message}")
                }
                lastException = e
            }
        }
        // With an empty baseUrls list no attempt is made, so the generic message is thrown.
        throw lastException ?: Exception("Failed to connect to control plane. Tried: ${baseUrls.joinToString()}")
    }

}

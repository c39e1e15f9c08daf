package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {

    /**
     * Checks whether the control plane is reachable. Uses the last working base URL if it is
     * still configured, otherwise the first configured one, and remembers it on success.
     */
    suspend fun ping(): Boolean {
        val url = workingUrl?.takeIf { it in baseUrls }
            ?: baseUrls.firstOrNull()
            ?: return false
        return try {
            val response = client.get(url) {
                timeout {
                    requestTimeoutMillis = 5_000
                }
            }
            // Any answer below 500 means the server is up, even if it rejects the request.
            if (response.status.value in 200 until 500) {
                workingUrl = url
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Leaves alone a URL another call has remembered meanwhile; a 5xx reply never clears
            // it.
            if (workingUrl == url) {
                workingUrl = null
            }
            false
        }
    }

    companion object {
        /**
         * Shared by all instances, so ping checks that the remembered URL is in this instance's
         * list.
         */
        private var workingUrl: String? = null
    }
}

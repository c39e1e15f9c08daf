package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.FeedbackResponse
import world.invibe.ximera.shared.viewmodel.ConnectionFailureReportPolicy
import world.invibe.ximera.shared.viewmodel.ConnectionLog

class ControlPlaneClient(
    private val baseUrls: List<String>,
    private val client: HttpClient,
) {
    /**
     * Sends connection failure feedback to `POST /api/feedback`.
     *
     * Tries [workingUrl] first, then [baseUrls]; a failing target is skipped and the next one
     * is tried. Logs at `info`/`warn` for debugging.
     */
    suspend fun sendFeedback(request: FeedbackRequest): FeedbackResponse {
        // Logs are clipped once, so every attempt sends the same body.
        val clipped = request.copy(logs = ConnectionFailureReportPolicy.clipLogs(request.logs))
        val addresses = buildList {
            workingUrl?.let(::add)
            addAll(baseUrls)
        }
        val targets = feedbackTargetUrls(addresses)
        if (targets.isEmpty()) {
            throw Exception("No control plane URL for feedback")
        }
        var lastFailure: Exception? = null
        for (base in targets) {
            try {
                return postFeedback(base, clipped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("CP feedback fail $base: ${e.message}")
                lastFailure = e
            }
        }
        // The caller sees the error from the last target tried.
        throw lastFailure ?: Exception("Feedback failed")
    }

    private suspend fun postFeedback(
        base: String,
        request: FeedbackRequest,
    ): FeedbackResponse {
        return try {
            postFeedbackOnce(base, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!shouldRetryFeedbackSameNode(e)) throw e
            val https = feedbackHttpFallback(base) ?: throw e
            // An alternate identical to the base would only repeat the same request, so the
            // original error is kept.
            if (https == base) throw e
            ConnectionLog.w("CP feedback retry $https after ${e.message}")
            // A failure here propagates, and the outer loop moves on to the next target.
            postFeedbackOnce(https, request)
        }
    }

    private suspend fun postFeedbackOnce(
        base: String,
        request: FeedbackRequest,
    ): FeedbackResponse {
        ConnectionLog.i("CP feedback POST $base/api/feedback")
        val response = client.post("$base/api/feedback") {
            contentType(ContentType.Application.Json)
            setBody(request)
            timeout {
                requestTimeoutMillis = AppConstants.FEEDBACK_POST_TIMEOUT_MS
            }
        }
        // The body is read before the status check so error logs can include it.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            ConnectionLog.w("CP feedback HTTP ${response.status.value}: ${body.take(120)}")
            throw Exception("Feedback failed: HTTP ${response.status.value}")
        }
        // A successful status whose body is not an accepted report still counts as a failure.
        val parsed = try {
            FeedbackResponse.parseAccepted(body)
        } catch (e: Exception) {
            ConnectionLog.w("CP feedback rejected: HTTP ${response.status.value} body=${body.take(120)}")
            throw e
        }
        // Recorded only after an accepted body, and held in the companion, so every client
        // instance tries this URL first next time.
        workingUrl = base
        ConnectionLog.i("CP feedback OK (reportId=${parsed.reportId})")
        return parsed
    }

    companion object {
        /** Last base URL that returned a valid control-plane response. */
        private var workingUrl: String? = null
    }
}

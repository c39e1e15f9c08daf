/*
 * Decodes the server's JSON reply to a submitted report, ignoring unknown keys, and throws unless
 * success is true and reportId is non-blank after trimming.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class FeedbackResponse(
    val success: Boolean = false,
    val reportId: String? = null,
    val message: String? = null,
) {
    fun requireAccepted(): FeedbackResponse {
        val id = reportId?.trim().orEmpty()
        if (success && id.isNotEmpty()) return this
        // A missing or blank message falls back to the fixed default text.
        throw IllegalStateException(message?.trim()?.ifEmpty { null } ?: "Server did not accept the report")
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun parseAccepted(raw: String): FeedbackResponse =
            json.decodeFromString<FeedbackResponse>(raw).requireAccepted()
    }
}

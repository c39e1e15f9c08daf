/*
 * Holds one feedback submission, pairing a required description and logs with optional contact,
 * client, session and routing fields.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Only description and logs lack defaults, so decoding fails without them, while every other field
 * may be left out.
 */
@Serializable
data class FeedbackRequest(
    val description: String,
    val contact: String? = null,
    val logs: String,
    val platform: String? = null,
    val appVersion: String? = null,
    val hwid: String? = null,
    val token: String? = null,
    val sessionId: String? = null,
    val kind: String? = null,
    val routingSuggestion: RoutingSuggestion? = null,
)

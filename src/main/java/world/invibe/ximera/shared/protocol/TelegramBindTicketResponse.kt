/*
 * Holds a Telegram bind ticket reply that kotlinx.serialization can encode and decode.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are missing.
 */
@Serializable
data class TelegramBindTicketResponse(
    val url: String = "",
    val code: String = "",
    val botUsername: String = "",
    val expiresAt: Long = 0L,
    val linked: Boolean = false,
)

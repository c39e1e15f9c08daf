package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Body of `POST /inbox`; the device keys are snake_case on the wire. Only the token is required.
 */
@Serializable
data class InboxPollRequest(
    val token: String,
    val device_id: String? = null,
    val device_push_token: String? = null,
    val device_platform: String? = null,
)

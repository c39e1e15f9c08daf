package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

// Only `deviceId` is required; every other field is optional and defaults to null.
@Serializable
data class DeviceInfo(
    val deviceId: String,
    val platform: String? = null,
    val osName: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val pushToken: String? = null,
    val pushPlatform: String? = null,
)

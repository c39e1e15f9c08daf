package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * A device that authenticates with a token, together with its last-seen time, the server it last
 * used and whether it is online.
 */
@Serializable
data class TokenDevice(
    val id: Long = 0,
    val deviceId: String = "",
    val platform: String = "",
    val osName: String = "",
    val appVersion: String = "",
    val deviceModel: String = "",
    val note: String = "",
    val lastSeen: String = "",
    val lastServerAddress: String = "",
    val lastServerLocation: String = "",
    val online: Boolean = false,
) {
    /**
     * The user-facing label: the note if set, else the model if known, else the OS name,
     * else "<platform> · <last 4 of id>" (platform falls back to "device").
     */
    fun displayName(): String {
        // Whitespace-only values count as unset, and the label returned is the trimmed text.
        val labeled = note.trim()
        if (labeled.isNotEmpty()) return labeled
        val model = deviceModel.trim()
        if (model.isNotEmpty()) return model
        val os = osName.trim()
        if (os.isNotEmpty()) return os
        val plat = platform.trim().ifEmpty { "device" }
        // An id shorter than four characters is used whole, and an empty id drops the separator,
        // so blank platform and id yield just "device".
        val tail = deviceId.takeLast(4)
        return if (tail.isEmpty()) plat else "$plat · $tail"
    }
}

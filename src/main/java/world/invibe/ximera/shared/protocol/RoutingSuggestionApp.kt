/*
 * Serializable record of an app id with an optional label that defaults to null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RoutingSuggestionApp(
    val id: String,
    val label: String? = null,
)

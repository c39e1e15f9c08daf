/*
 * Serializable pair of required strings, a value and its type, with no defaults.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RoutingSuggestionRoute(
    val value: String,
    val type: String,
)

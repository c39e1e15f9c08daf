package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Wire format for a routing suggestion.
 */
@Serializable
data class RoutingSuggestion(
    val formatVersion: Int,
    val region: String,
    val mode: String,
    val baseVersion: Int?,
    val action: String,
    val platform: String,
    val appVersion: String,
    val createdAt: String,
    val addedApps: List<RoutingSuggestionApp>,
    val removedApps: List<RoutingSuggestionApp>,
    val addedRoutes: List<RoutingSuggestionRoute>,
    val removedRoutes: List<RoutingSuggestionRoute>,
)

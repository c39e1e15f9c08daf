package world.invibe.ximera.shared.routing

import world.invibe.ximera.shared.protocol.RoutingSuggestion

/** What the builder produced: the suggestion plus what the UI needs to show
 *  about it. Pure value.
 *
 *  @property baseSet the regional baseline the diff was computed against; null
 *    when the region has no baseline (the declared set goes as-is).
 *  @property skipped rule entries that didn't translate to the suggestion format.
 *  @property truncated some list outgrew the cap and got cut (see
 *    RoutingSuggestionBuilder).
 */
data class RoutingSuggestionDraft(
    val suggestion: RoutingSuggestion,
    val baseSet: RegionalRoutingSet?,
    val skipped: List<String>,
    val truncated: Boolean
) {
    /** Whether any of the four suggestion lists is non-empty. */
    val hasChanges: Boolean
        get() = suggestion.addedApps.isNotEmpty() || suggestion.removedApps.isNotEmpty() ||
            suggestion.addedRoutes.isNotEmpty() || suggestion.removedRoutes.isNotEmpty()
}

package world.invibe.ximera.shared.routing

import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.RoutingSuggestion
import world.invibe.ximera.shared.protocol.RoutingSuggestionApp
import world.invibe.ximera.shared.protocol.RoutingSuggestionRoute
import world.invibe.ximera.shared.viewmodel.DEFAULT_EXCLUDED_ROUTES

/**
 * Pure builder for the routing suggestion. It turns the apps and routes the
 * user put DIRECT into a diff against the regional baseline of the server's
 * region.
 *
 *  - With a known baseline, the suggestion lists what was added to and
 *    removed from it.
 *  - An unknown region means there is no baseline and no diff to compute: the
 *    declared direct set (minus the universal default routes) IS the
 *    suggestion.
 *
 * Nothing here touches network or storage.
 */
object RoutingSuggestionBuilder {

    const val KIND = "routing_suggestion"

    const val FORMAT_VERSION = 1

    /** Default length cap for [describe]. */
    private const val MAX_DESCRIPTION_CHARS = 4000

    /**
     * @param region       country code of the server; a value that does not
     *                     normalize falls back to RU.
     * @param platformKind the platform the baseline apps are picked for.
     * @param appVersion   the user's client version; control characters are
     *                     stripped and it is trimmed and capped at 64 chars.
     * @param directApps   raw rule entries of the apps put DIRECT.
     * @param directRoutes raw rule entries of the routes put DIRECT.
     * @param appLabels    raw app entry to display label.
     * @param createdAt    creation timestamp, passed through as is.
     */
    fun build(
        region: String,
        platformKind: String,
        appVersion: String,
        directApps: List<String>,
        directRoutes: List<String>,
        appLabels: Map<String, String>,
        createdAt: String
    ): RoutingSuggestionDraft {
        val code = RoutingRegions.normalize(region) ?: RoutingRegions.FALLBACK
        val skipped = mutableListOf<String>()

        val direct = apps(directApps, platformKind, appLabels, skipped)
        val routes = routes(directRoutes, skipped)

        val base = RegionalRoutingSets.forRegion(code)
        val addedApps: List<RoutingSuggestionApp>
        val removedApps: List<RoutingSuggestionApp>
        val addedRoutes: List<RoutingSuggestionRoute>
        val removedRoutes: List<RoutingSuggestionRoute>
        if (base != null) {
            // The baseline goes through the same parsing as the user's entries, so both sides
            // compare by normalized key. A throwaway skipped list keeps baseline entries that fail
            // to parse out of the user's report.
            val baseApps = apps(base.appsFor(platformKind), platformKind, appLabels, mutableListOf())
            val baseRoutes = routes(base.routes, mutableListOf())
            // Keys are normalized ids and route values, so two spellings of the same app or route
            // never show up as both added and removed. Order follows the input lists.
            addedApps = direct.filterKeys { it !in baseApps }.values.toList()
            removedApps = baseApps.filterKeys { it !in direct }.values.toList()
            addedRoutes = routes.filterKeys { it !in baseRoutes }.values.toList()
            removedRoutes = baseRoutes.filterKeys { it !in routes }.values.toList()
        } else {
            // With no baseline nothing can be removed, and the default excluded routes are left
            // out of the added list.
            val universal = routes(DEFAULT_EXCLUDED_ROUTES, mutableListOf())
            addedApps = direct.values.toList()
            removedApps = emptyList()
            addedRoutes = routes.filterKeys { it !in universal }.values.toList()
            removedRoutes = emptyList()
        }

        // Each list is capped; truncated reports whether any of them went over.
        val max = RoutingRuleFormat.MAX_ITEMS
        // Measured before the lists are cut with take(max), so a list of exactly 200 entries fits
        // and does not count as truncated.
        val truncated = listOf(addedApps, removedApps, addedRoutes, removedRoutes).any { it.size > max }

        val suggestion = RoutingSuggestion(
            formatVersion = FORMAT_VERSION,
            region = code,
            mode = if (base != null) "diff" else "full",
            baseVersion = base?.version,
            action = "direct",
            platform = platformKind,
            appVersion = appVersion.filterNot { it.isISOControl() }.trim().take(RoutingRuleFormat.MAX_APP_VERSION_CHARS),
            createdAt = createdAt,
            addedApps = addedApps.take(max),
            removedApps = removedApps.take(max),
            addedRoutes = addedRoutes.take(max),
            removedRoutes = removedRoutes.take(max)
        )
        // distinct() keeps first-seen order across both app and route entries.
        return RoutingSuggestionDraft(suggestion, base, skipped.distinct(), truncated)
    }

    /** Wraps the suggestion in a feedback request, with the human summary
     *  from [describe] as its description. A blank app version is sent as null. */
    fun feedbackRequest(suggestion: RoutingSuggestion): FeedbackRequest = FeedbackRequest(
        description = describe(suggestion),
        logs = "",
        platform = suggestion.platform,
        appVersion = suggestion.appVersion.ifBlank { null },
        kind = KIND,
        routingSuggestion = suggestion
    )

    /** The human summary of the suggestion, capped at [maxChars]. */
    fun describe(suggestion: RoutingSuggestion, maxChars: Int = MAX_DESCRIPTION_CHARS): String {
        val base = if (suggestion.mode == "diff") {
            "diff vs ${suggestion.region} v${suggestion.baseVersion}"
        } else {
            "full set, no regional base"
        }
        val lines = mutableListOf("[routing] ${suggestion.region} · $base · ${suggestion.platform}")
        fun signed(added: List<String>, removed: List<String>): List<String> =
            added.map { "+$it" } + removed.map { "-$it" }
        val apps = signed(suggestion.addedApps.map { it.id }, suggestion.removedApps.map { it.id })
        val routes = signed(suggestion.addedRoutes.map { it.value }, suggestion.removedRoutes.map { it.value })
        if (apps.isNotEmpty()) lines += "Apps direct: ${apps.joinToString(", ")}"
        if (routes.isNotEmpty()) lines += "Routes direct: ${routes.joinToString(", ")}"
        val text = lines.joinToString("\n")
        // The ellipsis counts as one char, so the result is exactly maxChars long. For example, a
        // 4005-char text becomes 3999 chars plus "…". maxChars must be at least 1, since take()
        // rejects a negative count.
        return if (text.length <= maxChars) text else text.take(maxChars - 1) + "…"
    }

    // ---- plumbing ----

    private fun apps(
        raw: List<String>,
        platformKind: String,
        labels: Map<String, String>,
        skipped: MutableList<String>
    ): Map<String, RoutingSuggestionApp> {
        val out = LinkedHashMap<String, RoutingSuggestionApp>()
        for (entry in raw) {
            val id = RoutingRuleFormat.appId(entry, platformKind)
            if (id == null) {
                // Blank entries are dropped silently; other entries are reported trimmed.
                if (entry.isNotBlank()) skipped += entry.trim()
                continue
            }
            if (id !in out) {
                // The label is looked up by the raw entry, not by the id. For duplicate ids, the
                // first entry's label wins.
                out[id] = RoutingSuggestionApp(id, RoutingRuleFormat.label(labels[entry]))
            }
        }
        return out
    }

    private fun routes(raw: List<String>, skipped: MutableList<String>): Map<String, RoutingSuggestionRoute> {
        val out = LinkedHashMap<String, RoutingSuggestionRoute>()
        for (entry in raw) {
            val route = RoutingRuleFormat.route(entry)
            if (route == null) {
                if (entry.isNotBlank()) skipped += entry.trim()
                continue
            }
            // For duplicate values the first occurrence is kept.
            if (route.value !in out) out[route.value] = route
        }
        return out
    }
}

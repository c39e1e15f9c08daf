/*
 * Builds a routing suggestion from desktop rules, then turns it into a feedback request. It checks
 * how apps and routes are normalized and diffed against the default route list.
 */
package world.invibe.ximera.shared.routing

import kotlin.test.Test
import kotlin.test.assertEquals
import world.invibe.ximera.shared.protocol.RoutingSuggestionApp
import world.invibe.ximera.shared.protocol.RoutingSuggestionRoute
import world.invibe.ximera.shared.viewmodel.DEFAULT_EXCLUDED_ROUTES

class RoutingSuggestionBuilderTest {
    @Test
    fun desktopRulesBecomeARoutingSuggestionFeedback() {
        // Only the route beyond DEFAULT_EXCLUDED_ROUTES shows as added, lowercased and without its
        // trailing dot. The app path keeps just its lowercased file name, with a label found
        // through the full-path key, and text that is not an app ends up in skipped.
        val draft = RoutingSuggestionBuilder.build(
            region = "ru",
            platformKind = "desktop",
            appVersion = "1.0\n",
            directApps = listOf("C:\\Apps\\Tool.EXE", "not an app"),
            directRoutes = DEFAULT_EXCLUDED_ROUTES + "Example.com.",
            appLabels = mapOf("C:\\Apps\\Tool.EXE" to "Tool"),
            createdAt = "2026-01-01T00:00:00Z",
        )
        val s = draft.suggestion
        assertEquals("diff", s.mode)
        assertEquals(listOf(RoutingSuggestionApp("tool.exe", "Tool")), s.addedApps)
        assertEquals(listOf(RoutingSuggestionRoute("example.com", "domain")), s.addedRoutes)
        assertEquals(emptyList(), s.removedRoutes)
        assertEquals(listOf("not an app"), draft.skipped)
        val req = RoutingSuggestionBuilder.feedbackRequest(s)
        assertEquals("routing_suggestion", req.kind)
        // The trailing newline of appVersion is dropped in the request.
        assertEquals("1.0", req.appVersion)
        assertEquals(s, req.routingSuggestion)
        // The first line names the region in capitals, the mode and the platform; then comes one
        // line per changed kind.
        assertEquals("[routing] RU · diff vs RU v1 · desktop\nApps direct: +tool.exe\nRoutes direct: +example.com", req.description)
    }
}

/*
 * Animates a scroll to its current maximum, bringing the log's end into view.
 */
package world.invibe.ximera

import androidx.compose.foundation.ScrollState

internal suspend fun liveLogScrollToEnd(scrollState: ScrollState) {
    scrollState.animateScrollTo(scrollState.maxValue)
}

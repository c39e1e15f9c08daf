/*
 * Pure helper that clamps a WM_SIZING rectangle; the constants are the WM_SIZING edge codes.
 */
package world.invibe.ximera

object WindowSizeClamp {
    const val WMSZ_LEFT = 1
    const val WMSZ_RIGHT = 2
    const val WMSZ_TOP = 3
    const val WMSZ_TOPLEFT = 4
    const val WMSZ_TOPRIGHT = 5
    const val WMSZ_BOTTOM = 6
    const val WMSZ_BOTTOMLEFT = 7
    const val WMSZ_BOTTOMRIGHT = 8

    /**
     * Clamp [left, top, right, bottom] for [edge] within [minWidth]..[maxWidth] and >= [minHeight].
     * The dragged edge moves while the opposite edge stays fixed.
     */
    fun clampRect(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        edge: Int,
        minWidth: Int,
        maxWidth: Int,
        minHeight: Int,
    ): IntArray {
        // Only the edge being dragged moves. Width is clamped between its minimum and maximum,
        // while height has only a minimum. Example: left 0, right 800, max 680 with WMSZ_RIGHT
        // gives right 680; with WMSZ_LEFT it gives left 120.
        var l = left
        var t = top
        var r = right
        var b = bottom

        val pullLeft = edge == WMSZ_LEFT || edge == WMSZ_TOPLEFT || edge == WMSZ_BOTTOMLEFT
        // Dragging from a bottom or side-only edge anchors the top, so the bottom grows. Example:
        // top 0, bottom 500, minHeight 600 with WMSZ_TOP gives top -100.
        val pullTop = edge == WMSZ_TOP || edge == WMSZ_TOPLEFT || edge == WMSZ_TOPRIGHT

        val width = r - l
        val height = b - t

        if (width > maxWidth) {
            if (pullLeft) {
                l = r - maxWidth
            } else {
                r = l + maxWidth
            }
        } else if (width < minWidth) {
            if (pullLeft) {
                l = r - minWidth
            } else {
                r = l + minWidth
            }
        }

        if (height < minHeight) {
            if (pullTop) {
                t = b - minHeight
            } else {
                b = t + minHeight
            }
        }

        return intArrayOf(l, t, r, b)
    }
}

/*
 * Fixed accent colors for charts; each name is bound to one constant ARGB value.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.ui.graphics.Color

// Accent colors used by charts.
object ChartColors {
    val Cyan = Color(0xFFE5E7EB)
    val Violet = Color(0xFFD11F36)
    val Emerald = Color(0xFFFFFFFF)
    val Amber = Color(0xFFE5E7EB)
    val Red = Color(0xFFD11F36)
}

package world.invibe.ximera

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every getter reads the scheme at the call site, so colors follow the nearest provided scheme and
 * can only be read from composable code.
 */
object AppColors {
    /**
     * Nothing is cached here; a change of the provided scheme is picked up on recomposition.
     */
    val Background: Color @Composable get() = LocalAppColorScheme.current.background
    val Surface: Color @Composable get() = LocalAppColorScheme.current.surface
    val Grouped: Color @Composable get() = LocalAppColorScheme.current.grouped
    val Label: Color @Composable get() = LocalAppColorScheme.current.label
    val SecondaryLabel: Color @Composable get() = LocalAppColorScheme.current.secondaryLabel
    val TertiaryLabel: Color @Composable get() = LocalAppColorScheme.current.tertiaryLabel
    val Separator: Color @Composable get() = LocalAppColorScheme.current.separator
    val Fill: Color @Composable get() = LocalAppColorScheme.current.fill
    val Accent: Color @Composable get() = LocalAppColorScheme.current.accent
    val Green: Color @Composable get() = LocalAppColorScheme.current.green
    val Red: Color @Composable get() = LocalAppColorScheme.current.red
    val Orange: Color @Composable get() = LocalAppColorScheme.current.orange
    val Yellow: Color @Composable get() = LocalAppColorScheme.current.yellow
}

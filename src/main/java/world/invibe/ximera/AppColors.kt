/*
 * Supplies the app's UI colours through a composition local that holds one of two fixed schemes,
 * Dark or Light. AppColors getters read whichever scheme is currently provided, so composables
 * take colours from the scheme in scope instead of fixed values. forTheme maps the theme setting
 * plus the system dark flag to the scheme to provide.
 */
package world.invibe.ximera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Every getter reads LocalAppColorScheme.current, so it can only be called during composition and
 * yields the Dark default where no scheme is provided; because the local is static, providing a
 * different scheme recomposes the whole subtree under the provider.
 */
object AppColors {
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
    /**
     * Adding a colour needs a getter here, a field in AppColorScheme and a value in both Dark and
     * Light.
     */
    val Yellow: Color @Composable get() = LocalAppColorScheme.current.yellow
}

/**
 * The colours one theme gives every [AppColors] getter.
 */
data class AppColorScheme(
    val background: Color,
    val surface: Color,
    val grouped: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,
    val fill: Color,
    val accent: Color,
    val green: Color,
    val red: Color,
    val orange: Color,
    val yellow: Color,
) {
    /**
     * forTheme matches exact lowercase strings only, so any other value, such as "system", "" or
     * "Dark", follows systemDark: forTheme("Dark", false) returns Light.
     */
    companion object {
        /** The brand red of the logo is the accent in both schemes. */
        val Dark = AppColorScheme(
            background = Color(0xFF000000),
            surface = Color(0xFF1C1C1E),
            grouped = Color(0xFF111113),
            label = Color(0xFFFFFFFF),
            secondaryLabel = Color(0x99EBEBF5),
            tertiaryLabel = Color(0x4DEBEBF5),
            separator = Color(0xFF38383A),
            fill = Color(0x5C787880),
            accent = Color(0xFFD11F36),
            green = Color(0xFF30D158),
            red = Color(0xFFFF453A),
            orange = Color(0xFFFF9F0A),
            yellow = Color(0xFFFFD60A),
        )
        /**
         * Colours are ARGB with alpha in the top byte, so the label tints at alpha 0x99 and 0x4D
         * are translucent and take on the background beneath them.
         */
        val Light = AppColorScheme(
            background = Color(0xFFF2F2F7),
            surface = Color(0xFFFFFFFF),
            grouped = Color(0xFFFFFFFF),
            label = Color(0xFF000000),
            secondaryLabel = Color(0x993C3C43),
            tertiaryLabel = Color(0x4D3C3C43),
            separator = Color(0xFFC6C6C8),
            fill = Color(0x33787880),
            accent = Color(0xFFD11F36),
            green = Color(0xFF34C759),
            red = Color(0xFFFF3B30),
            orange = Color(0xFFFF9500),
            yellow = Color(0xFFFFCC00),
        )

        /** Scheme for the theme setting: "light", "dark", or "system" (follows [systemDark]). */
        fun forTheme(theme: String, systemDark: Boolean): AppColorScheme = when (theme) {
            "light" -> Light
            "dark" -> Dark
            else -> if (systemDark) Dark else Light
        }
    }
}

/** Provided once by World from the theme setting; the dark scheme until then. */
val LocalAppColorScheme = staticCompositionLocalOf { AppColorScheme.Dark }

/*
 * Turns a flag string into a country code through ServerGeoResolver and draws nothing when the
 * resolver returns null. Where the platform renders flag emoji, it shows the emoji rebuilt from
 * that code. Otherwise it draws a rounded, outlined box of the given width and height, filled by
 * FlagGeometry when it knows the code, or else showing the code as small text.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.platformRendersFlagEmoji
import world.invibe.ximera.shared.net.ServerGeoResolver

/**
 * Shared by clip and border so both follow the same 2 dp rounding.
 */
private val FlagShape = RoundedCornerShape(2.dp)
/**
 * Black at 18% alpha gives a faint edge over any flag colours.
 */
private val FlagBorder = Color.Black.copy(alpha = 0.18f)

/**
 * Renders a server location flag.
 *
 * Where the platform renders flag emoji it keeps the native emoji glyph;
 * otherwise it draws a compact vector flag.
 */
@Composable
fun CountryFlag(
    flag: String,
    modifier: Modifier = Modifier,
    width: Dp = 24.dp,
    height: Dp = 16.dp,
    emojiFontSize: TextUnit = 16.sp,
) {
    // Returning here emits no layout node, so an unresolvable flag takes no space and shows no
    // placeholder.
    val code = ServerGeoResolver.flagToCountryCode(flag) ?: return

    if (platformRendersFlagEmoji()) {
        // The text is rebuilt from the code instead of reusing flag as passed in.
        Text(
            text = ServerGeoResolver.countryCodeToFlag(code),
            modifier = modifier,
            fontSize = emojiFontSize,
        )
        // Without this return, the boxed flag below would also be drawn.
        return
    }

    Box(
        modifier = modifier
            .size(width, height)
            .clip(FlagShape)
            .border(0.5.dp, FlagBorder, FlagShape),
        contentAlignment = Alignment.Center,
    ) {
        if (FlagGeometry.known(code)) {
            // The Canvas DrawScope is passed on so FlagGeometry paints into the full clipped box.
            Canvas(Modifier.fillMaxSize()) { FlagGeometry.draw(this, code) }
        } else {
            // Unknown code: fall back to the abbreviation on a neutral dark field.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFF2D2D2D)),
                contentAlignment = Alignment.Center,
            ) {
                // The font stays at 8 sp whatever width and height are passed.
                Text(
                    text = code,
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

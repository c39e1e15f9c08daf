/*
 * Draws country flags with Compose from a table that maps an upper-cased two-letter code to a
 * FlagSpec shape. draw looks the code up, then a when over the shape paints rectangles, lines,
 * circles and paths measured from the DrawScope's width and height, so every flag stretches to
 * fill its area. Striped flags go through hBands and cross flags through nordicCross, and both
 * read their size from the scope. known and draw upper-case the code the same way, so a code that
 * known accepts is always drawn, and any other code draws nothing.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws the flags of CountryFlag from their [FlagSpec], filling the whole draw area.
 */
object FlagGeometry {
    /**
     * Colours used by more than one entry or branch; any shade that appears only once is written
     * inline where it is used.
     */
    private val red = Color(0xFFD52B1E)
    private val white = Color.White
    private val blue = Color(0xFF0039A6)
    private val navy = Color(0xFF012169)
    private val yellow = Color(0xFFFECC00)
    private val green = Color(0xFF009A49)
    private val black = Color.Black

    /**
     * Keys must be upper case, because both lookups upper-case their input and a lower-case key
     * would never match. A new flag of an existing kind needs only an entry here; a new kind also
     * needs its own branch in draw.
     */
    private val specs: Map<String, FlagSpec> = mapOf(
        "NL" to FlagSpec.H(listOf(Color(0xFFAE1C28), white, Color(0xFF21468B))),
        "DE" to FlagSpec.H(listOf(black, Color(0xFFDD0000), Color(0xFFFFCE00))),
        "RU" to FlagSpec.H(listOf(white, blue, red)),
        "PL" to FlagSpec.H(listOf(white, Color(0xFFDC143C))),
        "UA" to FlagSpec.H(listOf(Color(0xFF0057B7), Color(0xFFFFD700))),
        "AT" to FlagSpec.H(listOf(Color(0xFFED2939), white, Color(0xFFED2939))),
        "HU" to FlagSpec.H(listOf(Color(0xFFCD2A3E), white, Color(0xFF436F4D))),
        "BG" to FlagSpec.H(listOf(white, Color(0xFF00966E), Color(0xFFD62612))),
        "EE" to FlagSpec.H(listOf(Color(0xFF0072CE), black, white)),
        "LT" to FlagSpec.H(listOf(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D))),
        "LV" to FlagSpec.H(listOf(Color(0xFF9E3039), white, Color(0xFF9E3039))),
        "LU" to FlagSpec.H(listOf(Color(0xFFEF3340), white, Color(0xFF00A3E0))),
        "AM" to FlagSpec.H(listOf(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800))),
        "ID" to FlagSpec.H(listOf(red, white)),
        "FR" to FlagSpec.V(listOf(Color(0xFF002395), white, Color(0xFFED2939))),
        "IT" to FlagSpec.V(listOf(green, white, Color(0xFFCE2B37))),
        "IE" to FlagSpec.V(listOf(Color(0xFF169B62), white, Color(0xFFFF883E))),
        "BE" to FlagSpec.V(listOf(black, Color(0xFFFAE042), Color(0xFFED2939))),
        "RO" to FlagSpec.V(listOf(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126))),
        "MD" to FlagSpec.V(listOf(Color(0xFF0046AE), Color(0xFFFFD200), Color(0xFFCC092F))),
        "NG" to FlagSpec.V(listOf(green, white, green)),
        "FI" to FlagSpec.Nordic(white, Color(0xFF002F6C)),
        "SE" to FlagSpec.Nordic(Color(0xFF006AA7), yellow),
        "DK" to FlagSpec.Nordic(Color(0xFFC8102E), white),
        "NO" to FlagSpec.Nordic(Color(0xFFBA0C2F), white, Color(0xFF00205B)),
        "IS" to FlagSpec.Nordic(Color(0xFF02529C), white, Color(0xFFDC1E35)),
        "JP" to FlagSpec.Disc(white, Color(0xFFBC002D)),
        "BD" to FlagSpec.Disc(Color(0xFF006A4E), Color(0xFFF42A41)),
        "TW" to FlagSpec.Canton(Color(0xFFFE0000), Color(0xFF000095)),
        "CH" to FlagSpec.Swiss,
        "GB" to FlagSpec.UnionJack,
        "US" to FlagSpec.StarsStripes,
        "GR" to FlagSpec.Greece,
        "AE" to FlagSpec.Uae,
        "CL" to FlagSpec.Chile,
        "CO" to FlagSpec.Colombia,
        "ES" to FlagSpec.Spain,
        "CZ" to FlagSpec.Czech,
        "BR" to FlagSpec.Brazil,
        "IL" to FlagSpec.Israel,
        "TH" to FlagSpec.Thailand,
    )

    /** Whether [code] (ISO 3166 alpha-2, any case) has a drawn flag. */
    fun known(code: String): Boolean = code.uppercase() in specs

    /** Draws the flag of [code] over the whole of [scope]; unknown codes draw nothing. */
    fun draw(scope: DrawScope, code: String) {
        // Kotlin's uppercase() ignores the locale, so "de" and "De" both find "DE".
        val spec = specs[code.uppercase()] ?: return
        with(scope) {
            // Several branches size shapes from h alone, so those shapes keep their proportions
            // however wide the area is. On 30×20 the Swiss cross is a 4×12 bar at (13, 4) and a
            // 12×4 bar at (9, 8), both centred on (15, 10).
            val w = size.width
            val h = size.height
            when (spec) {
                is FlagSpec.H -> hBands(spec.colors)
                is FlagSpec.V -> spec.colors.forEachIndexed { i, c ->
                    drawRect(c, Offset(w * i / spec.colors.size, 0f), Size(w / spec.colors.size, h))
                }
                is FlagSpec.Nordic -> {
                    // drawRect with only a colour fills the whole scope, and the cross is painted
                    // over that field.
                    drawRect(spec.bg)
                    nordicCross(spec.cross, h * 0.25f)
                    // The inner cross is half as thick (2.5 against 5 when h is 20) and lies on
                    // the same centre lines, so the outer colour shows as a border around it; with
                    // no inner colour there is a single cross.
                    spec.inner?.let { nordicCross(it, h * 0.125f) }
                }
                is FlagSpec.Disc -> {
                    drawRect(spec.bg)
                    // The radius is 0.3 of the height, so at h = 20 the disc is 12 wide, centred
                    // whatever the width.
                    drawCircle(spec.disc, h * 0.3f, Offset(w / 2f, h / 2f))
                }
                is FlagSpec.Canton -> {
                    drawRect(spec.field)
                    // The canton covers the top-left quarter of the area.
                    drawRect(spec.canton, Offset.Zero, Size(w / 2f, h / 2f))
                }
                FlagSpec.Swiss -> {
                    drawRect(red)
                    drawRect(white, Offset(w / 2f - h * 0.1f, h * 0.2f), Size(h * 0.2f, h * 0.6f))
                    drawRect(white, Offset(w / 2f - h * 0.3f, h * 0.4f), Size(h * 0.6f, h * 0.2f))
                }
                FlagSpec.UnionJack -> {
                    drawRect(navy)
                    // Order matters: white diagonals, then thinner red ones over them, then the
                    // white upright and bar, then the red ones. Each layer covers part of the one
                    // before, so changing the order hides the red.
                    drawLine(white, Offset.Zero, Offset(w, h), h * 0.2f)
                    drawLine(white, Offset(0f, h), Offset(w, 0f), h * 0.2f)
                    drawLine(Color(0xFFC8102E), Offset.Zero, Offset(w, h), h * 0.07f)
                    drawLine(Color(0xFFC8102E), Offset(0f, h), Offset(w, 0f), h * 0.07f)
                    drawRect(white, Offset(w / 2f - h * 0.17f, 0f), Size(h * 0.34f, h))
                    drawRect(white, Offset(0f, h * 0.33f), Size(w, h * 0.34f))
                    drawRect(Color(0xFFC8102E), Offset(w / 2f - h * 0.1f, 0f), Size(h * 0.2f, h))
                    drawRect(Color(0xFFC8102E), Offset(0f, h * 0.4f), Size(w, h * 0.2f))
                }
                FlagSpec.StarsStripes -> {
                    // Seven pairs give 14 colours, and take(13) drops the last white, so there are
                    // 13 stripes that begin and end red. The blue canton covers the top 7 stripes
                    // and 0.4 of the width.
                    hBands(List(7) { listOf(Color(0xFFB22234), white) }.flatten().take(13))
                    drawRect(Color(0xFF3C3B6E), Offset.Zero, Size(w * 0.4f, h * 7f / 13f))
                }
                FlagSpec.Greece -> {
                    // Ten colours cut to nine bands, blue first and last. The square canton has a
                    // side of 5/9 of the height, five stripes deep, and its white cross, 1/9 thick
                    // at 2/9, is centred in it.
                    hBands(List(5) { listOf(Color(0xFF0D5EAF), white) }.flatten().take(9))
                    drawRect(Color(0xFF0D5EAF), Offset.Zero, Size(h * 5f / 9f, h * 5f / 9f))
                    drawRect(white, Offset(h * 2f / 9f, 0f), Size(h / 9f, h * 5f / 9f))
                    drawRect(white, Offset(0f, h * 2f / 9f), Size(h * 5f / 9f, h / 9f))
                }
                FlagSpec.Uae -> {
                    hBands(listOf(Color(0xFF00732F), white, black))
                    // The red bar is painted after the bands and covers their left quarter.
                    drawRect(Color(0xFFFF0000), Offset.Zero, Size(w / 4f, h))
                }
                FlagSpec.Chile -> {
                    hBands(listOf(white, red))
                    // The blue square is half the height on a side, and the white disc is centred
                    // in it at h/4 with radius 0.1h.
                    drawRect(blue, Offset.Zero, Size(h / 2f, h / 2f))
                    drawCircle(white, h * 0.1f, Offset(h / 4f, h / 4f))
                }
                FlagSpec.Colombia -> {
                    // Colombia's bands are not equal: yellow takes half, blue and red a quarter
                    // each, so hBands is not used here.
                    drawRect(Color(0xFFFCD116), Offset.Zero, Size(w, h / 2f))
                    drawRect(Color(0xFF003893), Offset(0f, h / 2f), Size(w, h / 4f))
                    drawRect(Color(0xFFCE1126), Offset(0f, h * 0.75f), Size(w, h / 4f))
                }
                FlagSpec.Spain -> {
                    drawRect(Color(0xFFAA151B))
                    // The yellow half is painted over the red field and leaves a quarter of red
                    // above and below it.
                    drawRect(Color(0xFFF1BF00), Offset(0f, h / 4f), Size(w, h / 2f))
                }
                FlagSpec.Czech -> {
                    hBands(listOf(white, Color(0xFFD7141A)))
                    // The triangle runs from both left corners to the centre and is painted over
                    // the two bands.
                    drawPath(Path().apply { moveTo(0f, 0f); lineTo(w / 2f, h / 2f); lineTo(0f, h); close() }, Color(0xFF11457E))
                }
                FlagSpec.Brazil -> {
                    drawRect(green)
                    drawPath(
                        Path().apply {
                            // The corners of the rhombus are inset from each edge, 0.1 of the
                            // height at top and bottom and 0.08 of the width at the sides.
                            moveTo(w / 2f, h * 0.1f); lineTo(w * 0.92f, h / 2f); lineTo(w / 2f, h * 0.9f); lineTo(w * 0.08f, h / 2f); close()
                        },
                        Color(0xFFFEDF00),
                    )
                    drawCircle(Color(0xFF002776), h * 0.22f, Offset(w / 2f, h / 2f))
                }
                FlagSpec.Israel -> {
                    drawRect(white)
                    drawRect(Color(0xFF0038B8), Offset(0f, h * 0.1f), Size(w, h * 0.15f))
                    drawRect(Color(0xFF0038B8), Offset(0f, h * 0.75f), Size(w, h * 0.15f))
                    // A Stroke style draws a ring 0.05h wide, not a filled disc.
                    drawCircle(Color(0xFF0038B8), h * 0.18f, Offset(w / 2f, h / 2f), style = androidx.compose.ui.graphics.drawscope.Stroke(h * 0.05f))
                }
                // The two middle entries share one colour, so the centre stripe is twice as tall
                // as each of the others.
                FlagSpec.Thailand -> hBands(listOf(Color(0xFFA51931), white, Color(0xFF2D2A4A), Color(0xFF2D2A4A), white, Color(0xFFA51931)))
            }
        }
    }

    /**
     * Band i starts at height·i/n and is height/n tall; for three colours at height 30 the bands
     * start at 0, 10 and 20.
     */
    private fun DrawScope.hBands(colors: List<Color>) {
        colors.forEachIndexed { i, c ->
            drawRect(c, Offset(0f, size.height * i / colors.size), Size(size.width, size.height / colors.size))
        }
    }

    /** A cross of [thickness] whose upright sits left of centre, as on the Nordic flags. */
    private fun DrawScope.nordicCross(color: Color, thickness: Float) {
        // The upright is centred at 36% of the width and the bar on the vertical middle, and both
        // are thickness wide.
        val cx = size.width * 0.36f
        drawRect(color, Offset(cx - thickness / 2f, 0f), Size(thickness, size.height))
        drawRect(color, Offset(0f, size.height / 2f - thickness / 2f), Size(size.width, thickness))
    }
}

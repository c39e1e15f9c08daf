package world.invibe.ximera.shared.ui

import androidx.compose.ui.graphics.Color

/**
 * A country's flag, described as flat drawing primitives (stripes, a Nordic cross, a disc)
 * rather than realistic vector art.
 */
sealed interface FlagSpec {
    /** Horizontal color bands, top to bottom. */
    class H(val colors: List<Color>) : FlagSpec

    /** Vertical color bands, left to right. */
    class V(val colors: List<Color>) : FlagSpec

    /** A Nordic cross on [bg], with an optional [inner] cross color. */
    class Nordic(val bg: Color, val cross: Color, val inner: Color? = null) : FlagSpec

    /** A solid field with a centred disc. */
    class Disc(val bg: Color, val disc: Color) : FlagSpec

    /** A solid field with a [canton] block in the upper-left. */
    class Canton(val field: Color, val canton: Color) : FlagSpec

    /** Switzerland. */
    data object Swiss : FlagSpec

    /** United Kingdom. */
    data object UnionJack : FlagSpec

    /** United States. */
    data object StarsStripes : FlagSpec

    /** Greece. */
    data object Greece : FlagSpec

    /** United Arab Emirates. */
    data object Uae : FlagSpec

    /** Chile. */
    data object Chile : FlagSpec

    /** Colombia. */
    data object Colombia : FlagSpec

    /** Spain. */
    data object Spain : FlagSpec

    /** Czechia. */
    data object Czech : FlagSpec

    /** Brazil. */
    data object Brazil : FlagSpec

    /** Israel. */
    data object Israel : FlagSpec

    /** Thailand. */
    data object Thailand : FlagSpec
}

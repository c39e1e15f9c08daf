package world.invibe.ximera.shared.routing

object RoutingRegions {

    /** The fixed "other region" picker list, in order. */
    val PICKER: List<String> = listOf("RU", "BY", "KZ", "UZ", "KG", "AM", "GE", "AZ")

    /** Fallback region code. */
    const val FALLBACK: String = "RU"

    /** Localized display names for the picker codes. */
    private val NAMES: Map<String, Pair<String, String>> = mapOf(
        "RU" to ("Россия" to "Russia"),
        "BY" to ("Беларусь" to "Belarus"),
        "KZ" to ("Казахстан" to "Kazakhstan"),
        "UZ" to ("Узбекистан" to "Uzbekistan"),
        "KG" to ("Кыргызстан" to "Kyrgyzstan"),
        "AM" to ("Армения" to "Armenia"),
        "GE" to ("Грузия" to "Georgia"),
        "AZ" to ("Азербайджан" to "Azerbaijan"),
    )

    /** Normalize a raw locale region to a validated uppercase alpha-2 code, or null. */
    fun normalize(raw: String?): String? {
        val c = raw?.trim()?.uppercase() ?: return null
        // Only exactly two ASCII letters pass: " ru " gives "RU", while "419", "USA" or Cyrillic
        // letters give null.
        return if (c.length == 2 && c.all { it in 'A'..'Z' }) c else null
    }

    /**
     * Best-effort detection of the user's region: the system locale region if present, else RU for
     * a language starting with "ru", else null (no region).
     */
    fun detect(localeRegion: String?, language: String?): String? {
        val fromLocale = normalize(localeRegion)
        // A valid locale region wins over the language, so region "KZ" with language "ru" yields
        // "KZ".
        if (fromLocale != null) return fromLocale
        // A null language becomes empty and yields null; "ru-RU" and "RU" both map to RU.
        return if (language.orEmpty().lowercase().startsWith("ru")) "RU" else null
    }

    /** The picker's choices with the detected region listed first (deduped) — for the region dropdown. */
    fun choices(detected: String?): List<String> =
        (listOfNotNull(normalize(detected)) + PICKER).distinct()

    /** Localized display name for a region code; the bare code if unknown. */
    fun displayName(code: String, isRu: Boolean): String =
        NAMES[code]?.let { if (isRu) it.first else it.second } ?: code
}

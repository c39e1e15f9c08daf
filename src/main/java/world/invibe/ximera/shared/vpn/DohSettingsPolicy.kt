package world.invibe.ximera.shared.vpn

/** Default for the DNS-over-HTTPS setting. */
object DohSettingsPolicy {

    /** Off by default for Russian-language users. */
    fun defaultEnabled(languageCode: String): Boolean =
        !languageCode.trim().lowercase().startsWith("ru")
}

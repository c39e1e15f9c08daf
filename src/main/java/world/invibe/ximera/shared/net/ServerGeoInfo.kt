package world.invibe.ximera.shared.net

/**
 * Server geolocation info: country code and country name.
 */
data class ServerGeoInfo(
    /** Country code */
    val countryCode: String,
    /** Country name */
    val countryName: String,
)

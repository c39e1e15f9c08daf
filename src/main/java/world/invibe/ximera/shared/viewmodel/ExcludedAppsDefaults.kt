package world.invibe.ximera.shared.viewmodel

/**
 * Android package names that are excluded from the VPN tunnel by default.
 */
val ANDROID_DEFAULT_EXCLUDED_APPS = listOf(
    "ru.sberbankmobile",
    "ru.tinkoff.activities",
    "ru.vtb24.mobilebanking",
    "ru.alfaBank",
    "ru.rosbank",
)

/**
 * Private and link-local IP ranges (IPv4 and IPv6) excluded from the tunnel
 * by default.
 */
val DEFAULT_EXCLUDED_ROUTES = listOf(
    "10.0.0.0/8",
    "172.16.0.0/12",
    "192.168.0.0/16",
    "169.254.0.0/16",
    "fc00::/7",
    "fe80::/10",
)

fun defaultExcludedApps(isAndroid: Boolean): List<String> =
    if (isAndroid) ANDROID_DEFAULT_EXCLUDED_APPS else emptyList()

/**
 * Resolves the excluded-app list to use for the current platform from a
 * saved list. On Android a `null` (never saved) means "use the built-in
 * defaults" — see [defaultExcludedApps]. On other platforms any
 * Android-default entries are filtered out.
 */
fun excludedAppsForPlatform(saved: List<String>?, isAndroid: Boolean): List<String> {
    // On Android an empty saved list is kept as is; only null falls back to the defaults.
    if (isAndroid) return saved ?: ANDROID_DEFAULT_EXCLUDED_APPS
    if (saved == null) return emptyList()
    // Off Android, package names from the Android defaults are removed, and every other saved
    // entry is kept in order.
    val androidDefaults = ANDROID_DEFAULT_EXCLUDED_APPS.toSet()
    return saved.filterNot { it in androidDefaults }
}

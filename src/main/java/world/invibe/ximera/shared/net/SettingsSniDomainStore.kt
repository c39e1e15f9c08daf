/*
 * Stores the SniDomain list as one JSON string under a single settings key, which load reads back
 * and save overwrites. Both swallow exceptions, so load then returns null and save does nothing.
 */
package world.invibe.ximera.shared.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Default [SniDomainStore] backed by the shared [SettingsManager].
 */
class SettingsSniDomainStore(
    private val settings: () -> SettingsManager = { getSettingsManager() },
) : SniDomainStore {

    // Unknown fields in stored JSON are skipped, so entries holding extra properties still decode.
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer: KSerializer<List<SniDomain>> = ListSerializer(SniDomain.serializer())

    override fun load(): List<SniDomain>? {
        val raw = try {
            settings().getString(KEY, "")
        } catch (_: Exception) { return null }
        // An unset key reads as the empty default, so a blank value yields null rather than an
        // empty list.
        if (raw.isBlank()) return null
        // Malformed JSON also yields null, the same result as a missing value.
        return try { json.decodeFromString(serializer, raw) } catch (_: Exception) { null }
    }

    override fun save(domains: List<SniDomain>) {
        try {
            settings().setString(KEY, json.encodeToString(serializer, domains))
        } catch (_: Exception) {
            // Best-effort persistence; failures are ignored.
        }
    }

    private companion object {
        const val KEY = "self_sni_domains"
    }
}

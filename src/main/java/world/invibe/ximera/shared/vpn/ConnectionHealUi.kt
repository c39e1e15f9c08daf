/*
 * Immutable headline, detail and busy flag; it has no behaviour.
 */
package world.invibe.ximera.shared.vpn

data class ConnectionHealUi(
    val headline: String,
    val detail: String,
    val busy: Boolean,
)

/*
 * Holds three independent on/off flags; as a data class, equality compares all three.
 */
package world.invibe.ximera.shared.vpn

data class HealSettings(
    val relayEnabled: Boolean,
    val dohEnabled: Boolean,
    val fragmentationEnabled: Boolean,
)

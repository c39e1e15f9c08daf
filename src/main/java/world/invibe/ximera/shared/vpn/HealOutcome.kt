/*
 * Final result returned by ConnectionHealer.run's recovery loop.
 */
package world.invibe.ximera.shared.vpn

enum class HealOutcome {
    CONNECTED,
    FAILED,
    CANCELLED,
}

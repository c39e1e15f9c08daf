/*
 * Immutable value grouping one problem kind with its title, explanation, actions and canHeal flag.
 */
package world.invibe.ximera.shared.vpn

data class HealPlan(
    val kind: ConnectionProblemKind,
    val title: String,
    val explanation: String,
    val actions: List<HealAction>,
    val canHeal: Boolean,
)

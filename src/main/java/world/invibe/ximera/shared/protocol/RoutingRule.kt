/*
 * Serializable rule pairing a string pattern with a string rule type, both required.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RoutingRule(
    val pattern: String,
    val ruleType: String,
)

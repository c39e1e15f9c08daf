/*
 * Serializable domain entry; decoding input without a priority gives it 100.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SniDomain(
    val domain: String,
    val priority: Int = 100
)

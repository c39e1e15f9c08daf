/*
 * Serializable list of SniDomain entries; decoding input without the field yields an empty list.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SniDomainsResponse(
    val domains: List<SniDomain> = emptyList()
)

/*
 * Holds one token check outcome, which TokenCheckCache stores as text.
 */
package world.invibe.ximera.shared.net

/**
 * checkedAtMs is taken from the cache's clock when put records the outcome.
 */
data class TokenCheckEntry(
    val token: String,
    val valid: Boolean,
    val checkedAtMs: Long
)

/*
 * Holds three hex strings: keyLenHex, keyDataHex and keyPadHex.
 */
package world.invibe.ximera.shared.crypto

data class CryptoRegistrationKeys(
    val keyLenHex: String,
    val keyDataHex: String,
    val keyPadHex: String,
)

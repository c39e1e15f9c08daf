package world.invibe.ximera.shared.crypto

/** Utilitaires Ed25519 multiplateforme pour préparer les données avant vérification. */
object Ed25519Keys {

    /** SPKI DER préfixe pour Ed25519 : 302a300506032b6570032100 */
    private val spkiPrefix: ByteArray = hexToBytes("302a300506032b6570032100")

    /** Conversion hex → ByteArray (uppercase/lowercase supporté). */
    fun hexToBytes(hex: String): ByteArray {
        // Only surrounding whitespace is removed. A non-hex character makes digitToInt throw
        // IllegalArgumentException, and an empty string yields an empty array.
        val clean = hex.trim()
        require(clean.length % 2 == 0) { "hex length must be even" }
        val n = clean.length / 2
        val out = ByteArray(n)
        var i = 0
        while (i < n) {
            val idx = i * 2
            out[i] = ((clean[idx].digitToInt(16) shl 4) or clean[idx + 1].digitToInt(16)).toByte()
            i++
        }
        return out
    }

    /** Convert raw Ed25519 public key hex to SPKI DER bytes. */
    fun toSpkiDer(publicKeyHex: String): ByteArray {
        val raw = hexToBytes(publicKeyHex)
        return when {
            // A 32-byte raw key gets the 12-byte prefix, giving 44 bytes. Any other length is
            // returned unchanged.
            raw.size == 32 -> spkiPrefix + raw
            else -> raw // already SPKI DER or unknown format
        }
    }

    /** Extract raw 32-byte public key from a SPKI DER if needed. */
    fun raw32(publicKeyHex: String): ByteArray {
        val bytes = hexToBytes(publicKeyHex)
        // Keeps the last 32 bytes, so a 44-byte SPKI and a bare key give the same result. Shorter
        // input comes back as is.
        return if (bytes.size >= 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
    }
}

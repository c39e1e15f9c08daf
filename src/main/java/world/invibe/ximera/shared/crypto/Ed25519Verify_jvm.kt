/*
 * Verifies an Ed25519 signature with java.security after Ed25519Keys.toSpkiDer turns the hex key
 * into SPKI DER bytes.
 */
package world.invibe.ximera.shared.crypto

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** JVM actual implementation using java.security. */
fun verifyEd25519(publicKeySpkiHex: String, message: ByteArray, signature: ByteArray): Boolean {
    // Any exception, such as invalid hex, a malformed key or an unavailable algorithm, is caught
    // and returned as false, the same as a bad signature.
    return try {
        val spki = Ed25519Keys.toSpkiDer(publicKeySpkiHex)
        val spec = X509EncodedKeySpec(spki)
        val kf = KeyFactory.getInstance("Ed25519")
        val pub = kf.generatePublic(spec)
        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(pub)
        sig.update(message)
        sig.verify(signature)
    } catch (e: Exception) {
        false
    }
}

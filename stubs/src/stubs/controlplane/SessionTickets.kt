// Stand-in for the VPN's own server (replacement, for local runs and tests): the session tickets
// that its control plane issues in /auth and that each of its exits accepts without a registration.
// Both sides hold the same key (ticketKey in stubs/replacement-server.properties).
package stubs.controlplane

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A ticket is `sessionId.connId.mac`, the MAC an HMAC-SHA256 of `sessionId.connId` under the
 * ticket key. The session's master secret is not in it: the control plane and the exit both
 * derive it from the key, so an exit rebuilds the session's keys from the ticket alone.
 */
object SessionTickets {
    class Session(val sessionId: String, val connId: Int, val masterSecret: ByteArray, val ticket: String)

    /** The session [sessionId] / [connId] with its master secret and ticket under [key]. */
    fun issue(key: ByteArray, sessionId: String, connId: Int): Session {
        val body = "$sessionId.$connId"
        return Session(sessionId, connId, hmac(key, "master.$body"), "$body.${hmac(key, "ticket.$body").toHex()}")
    }

    /** The session that [ticket] stands for, or null when its MAC is not made with [key]. */
    fun open(key: ByteArray, ticket: String): Session? {
        val parts = ticket.split('.')
        val connId = parts.getOrNull(1)?.toIntOrNull() ?: return null
        if (parts.size != 3) return null
        return issue(key, parts[0], connId).takeIf { it.ticket == ticket }
    }

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.encodeToByteArray())
}

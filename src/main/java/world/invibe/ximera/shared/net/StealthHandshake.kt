package world.invibe.ximera.shared.net

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Retry policy for the stealth handshake.
 *
 * Classifies handshake errors (TCP unreachable, payload blackhole, TLS
 * rejection, silent ServerHello) and decides whether trying another
 * self-SNI domain makes sense for the current hop.
 */
object StealthHandshake {
    /** How long the client waits for the inner ServerHello, in milliseconds. */
    const val SERVER_HELLO_TIMEOUT_MS = 4_000L

    /** Max number of SNI candidates to try for one hop. */
    const val MAX_SNI_TRIES = 2

    /** Whether the ticket is sent together with the ClientHello: only when one is present. */
    fun sendTicketWithHello(hasTicket: Boolean): Boolean = hasTicket

    /**
     * Classify failures that may be caused by the selected self-SNI domain.
     */
    fun isSniFailure(error: Throwable): Boolean {
        // TimeoutCancellationException is a CancellationException, so only true cancellation is
        // excluded. A withTimeout expiry still falls through to be classified.
        if (error is CancellationException && error !is TimeoutCancellationException) return false
        // A missing label is a client-side error, not an SNI issue: never rotate self-SNI for it.
        if (error is StealthSni.MissingLabelException) return false
        // Checked before the timeout and rejection tests, so an error that matches both is never
        // treated as an SNI failure.
        if (isTcpUnreachable(error)) return false
        if (isPayloadBlackhole(error)) return false
        if (isServerHelloTimeout(error) || isHandshakeRejected(error)) return true

        val msg = error.message.orEmpty()
        return msg.contains("not Ximera mock", ignoreCase = true) ||
            msg.contains("wrong SNI", ignoreCase = true)
    }

    /** Short kind string for logs / metrics, based on the helper predicates below. */
    fun kind(error: Throwable): String = when {
        // The first match wins, so the order decides the kind when a cause chain matches several
        // predicates.
        error is CancellationException && error !is TimeoutCancellationException -> "cancelled"
        isTcpUnreachable(error) -> "tcp_unreachable"
        isPayloadBlackhole(error) -> "payload_blackhole"
        isHandshakeRejected(error) -> "tls_reject"
        isServerHelloTimeout(error) -> "silent_hello"
        error.message.orEmpty().contains("exit TCP probe", ignoreCase = true) -> "exit_probe"
        error.message.orEmpty().contains("not Ximera mock", ignoreCase = true) -> "fake_hello"
        else -> "other"
    }

    /**
     * True when any error in the cause chain reports that the TCP connection
     * to the node could not be established.
     */
    fun isTcpUnreachable(error: Throwable): Boolean {
        var t: Throwable? = error
        while (t != null) {
            val msg = t.message.orEmpty()
            if (msg.contains("TCP connect failed", ignoreCase = true)) return true
            if (msg.contains("Connection timed out", ignoreCase = true)) return true
            if (msg.contains("Connect timed out", ignoreCase = true)) return true
            if (msg.contains("connect timeout", ignoreCase = true)) return true
            if (msg.contains("Network is unreachable", ignoreCase = true)) return true
            if (msg.contains("No route to host", ignoreCase = true)) return true
            if (msg.contains("Connection refused", ignoreCase = true)) return true
            if (msg.contains("ECONNREFUSED", ignoreCase = true)) return true
            t = t.cause
        }
        return false
    }

    /**
     * True when the ServerHello did not arrive in time, unless TCP itself
     * was unreachable.
     */
    fun isServerHelloTimeout(error: Throwable): Boolean {
        if (isTcpUnreachable(error)) return false
        var t: Throwable? = error
        while (t != null) {
            if (t is TimeoutCancellationException) return true
            val msg = t.message.orEmpty()
            if (msg.contains("no response in", ignoreCase = true)) return true
            if (msg.contains("ServerHello read failed", ignoreCase = true)) return true
            // Matches the substring anywhere in the chain, so any message with "timeout" in it
            // counts.
            if (msg.contains("timeout", ignoreCase = true)) return true
            t = t.cause
        }
        return false
    }

    /**
     * True when any error in the cause chain shows that the TLS handshake
     * was rejected or closed before a valid ServerHello.
     */
    fun isHandshakeRejected(error: Throwable): Boolean {
        var t: Throwable? = error
        while (t != null) {
            val msg = t.message.orEmpty()
            if (msg.contains("handshake response record type", ignoreCase = true)) return true
            if (msg.contains("TLS alert", ignoreCase = true)) return true
            if (msg.contains("Channel is already closed", ignoreCase = true)) return true
            if (msg.contains("connection closed before ServerHello", ignoreCase = true)) return true
            // This matches any message containing "EOF", case-insensitively.
            if (msg.contains("EOF", ignoreCase = true)) return true
            if (msg.contains("not Ximera mock", ignoreCase = true)) return true
            if (msg.contains("wrong SNI", ignoreCase = true)) return true
            if (msg.contains("session id mismatch", ignoreCase = true)) return true
            if (msg.contains("Expected ServerHello", ignoreCase = true)) return true
            t = t.cause
        }
        return false
    }

    /**
     * TCP was up but 0 bytes came back after the ClientHello. Rotating
     * self-SNI domains cannot help; the caller moves to the next hop.
     */
    fun isPayloadBlackhole(error: Throwable): Boolean {
        var t: Throwable? = error
        while (t != null) {
            val msg = t.message.orEmpty()
            if (msg.contains("0 bytes back", ignoreCase = true)) return true
            if (msg.contains("TCP was up", ignoreCase = true)) return true
            t = t.cause
        }
        return false
    }

    /**
     * Runs [block] with ServerHello-timeout retries. On an SNI failure,
     * logs the tried domains and makes one more attempt that excludes them.
     */
    suspend fun <T> retryWithAnotherSni(
        sniUsed: () -> String?,
        onRetry: (excluded: Set<String>) -> Unit = {},
        block: suspend (excluded: Set<String>) -> T,
    ): T {
        // Shared by both rounds through sniTracker, so the second round excludes every SNI
        // reported so far.
        val tried = mutableSetOf<String>()
        // Records every SNI reported by sniUsed.
        val sniTracker: () -> String? = {
            sniUsed()?.also { tried.add(it) }
        }
        return try {
            retryOnServerHelloTimeout(
                maxTries = MAX_SNI_TRIES,
                sniUsed = sniTracker,
                onRetry = onRetry,
                block = block,
            )
        } catch (error: Exception) {
            // Rethrown so that coroutine cancellation reaches the caller and is never retried.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            if (!isSniFailure(error)) throw error
            sniUsed()?.also { tried.add(it) }
            val kind = kind(error)
            // With no SNI reported, the log shows "tried=?".
            val triedSni = tried.joinToString().ifEmpty { "?" }
            ConnectionLog.w(
                "SNI error kind=$kind tried=$triedSni — retry with another self-SNI domain",
            )
            // Exactly one extra attempt, so a call runs at most MAX_SNI_TRIES + 1 = 3 attempts in
            // total.
            retryOnServerHelloTimeout(
                maxTries = 1,
                initialExclude = tried,
                sniUsed = sniTracker,
                onRetry = onRetry,
                block = block,
            )
        }
    }

    /**
     * Runs [block] up to [maxTries] times, retrying only on a ServerHello
     * timeout and excluding each SNI that was used in a failed attempt.
     */
    suspend fun <T> retryOnServerHelloTimeout(
        maxTries: Int = MAX_SNI_TRIES,
        initialExclude: Set<String> = emptySet(),
        sniUsed: () -> String?,
        onRetry: (excluded: Set<String>) -> Unit = {},
        block: suspend (excluded: Set<String>) -> T,
    ): T {
        // A maxTries of zero or less throws IllegalArgumentException before block runs.
        require(maxTries >= 1)
        // Copied, so adding exclusions here leaves the caller's set unchanged.
        val excluded = initialExclude.toMutableSet()
        var lastError: Exception? = null

        repeat(maxTries) { attempt ->
            try {
                // repeat is inline, so this return leaves retryOnServerHelloTimeout directly.
                return block(excluded)
            } catch (error: Exception) {
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                // missing-label — не повод пробовать второй SNI.
                if (error is StealthSni.MissingLabelException) throw error
                // TCP недоступен — другой домен не поможет.
                if (isTcpUnreachable(error)) throw error
                // payload-blackhole — TCP up, 0 байт обратно. Замена self-SNI
                // не поможет, переходим к следующему hop.
                if (isPayloadBlackhole(error)) {
                    val sni = sniUsed() ?: "?"
                    ConnectionLog.w("Hop payload-blackholed after ClientHello (0 bytes, SNI=$sni) — skip SNI retries, next catalog hop")
                    throw error
                }
                // Only ServerHello timeouts are retried here. Rejections go up to
                // retryWithAnotherSni, which decides on another domain.
                if (!isServerHelloTimeout(error)) throw error

                lastError = error
                sniUsed()?.let { excluded.add(it) }
                // The last attempt rethrows the original error, and onRetry is not called for it.
                if (attempt == maxTries - 1) throw error
                // onRetry receives a snapshot, so later exclusions do not change it.
                onRetry(excluded.toSet())
            }
        }

        // Every loop path returns, or throws by the last attempt; this line only gives the
        // function a non-returning end.
        throw lastError ?: Exception("stealth SNI retries exhausted")
    }
}

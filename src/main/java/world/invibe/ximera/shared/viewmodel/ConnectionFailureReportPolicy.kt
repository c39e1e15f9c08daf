/*
 * Decides when a connection-failure report is captured and sent, and builds its log body and
 * description. Capture fires only on the transition into ERROR. Sending is throttled by a
 * ten-minute minimum interval. Logs come from the failed session file, plus the current session if
 * it differs, and fall back to live logs when both are blank. The result is clipped to a character
 * limit.
 */
package world.invibe.ximera.shared.viewmodel

object ConnectionFailureReportPolicy {
    const val MIN_INTERVAL_MS = 10 * 60 * 1000L
    const val MAX_LOG_CHARS = 490_000
    /** Delay after ERROR before collecting logs. */
    const val POST_FAILURE_CAPTURE_MS = 2_500L

    fun shouldCapture(
        enabled: Boolean,
        previous: VpnStatus,
        current: VpnStatus,
        sessionKick: Boolean,
    ): Boolean {
        if (!enabled || sessionKick) return false
        // Only the step into ERROR counts, so staying in ERROR across updates captures once.
        return current == VpnStatus.ERROR && previous != VpnStatus.ERROR
    }

    fun shouldSend(enabled: Boolean, lastSentAtMs: Long, nowMs: Long, logs: String): Boolean {
        if (!enabled || logs.isBlank()) return false
        // A last-sent time of zero or less means nothing was sent yet, so the interval check is
        // skipped.
        if (lastSentAtMs > 0L && nowMs - lastSentAtMs < MIN_INTERVAL_MS) return false
        return true
    }

    fun clipLogs(logs: String, maxChars: Int = MAX_LOG_CHARS): String {
        if (logs.length <= maxChars) return logs
        val prefix = "…(truncated)\n"
        if (maxChars <= prefix.length) return logs.takeLast(maxChars)
        // Keeps the newest text: with maxChars 100, the 13-character prefix plus the last 87
        // characters total exactly 100.
        val tail = logs.takeLast(maxChars - prefix.length)
        return prefix + tail
    }

    fun assembleLogs(
        failureSessionFileName: String?,
        currentSessionFileName: String?,
        readSession: (String) -> String,
        liveLogs: String,
    ): String {
        val primary = failureSessionFileName?.let(readSession).orEmpty()
        val currentIsDifferent = !currentSessionFileName.isNullOrBlank() &&
            currentSessionFileName != failureSessionFileName
        val extra = if (currentIsDifferent) readSession(currentSessionFileName!!) else ""
        val combined = buildString {
            if (primary.isNotBlank()) append(primary.trimEnd())
            if (extra.isNotBlank()) {
                // The divider is added only when failed-session text was written first.
                if (isNotEmpty()) append("\n\n=== After reconnect ===\n")
                append(extra.trimEnd())
            }
        }
        val source = combined.ifBlank { liveLogs }
        return clipLogs(source)
    }

    fun buildDescription(
        previous: VpnStatus,
        reason: String?,
        serverLabel: String?,
    ): String = buildString {
        append("[auto-crash] Connection failure")
        append(" (")
        append(previous.name)
        append(" → ERROR)")
        if (!reason.isNullOrBlank()) {
            append("\nReason: ")
            append(reason.take(500))
        }
        if (!serverLabel.isNullOrBlank()) {
            append("\nServer: ")
            append(serverLabel.take(200))
        }
    }
}

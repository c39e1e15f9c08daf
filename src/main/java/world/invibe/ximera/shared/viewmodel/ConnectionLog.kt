package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import world.invibe.ximera.getAppVersionLabel
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.getPlatform
import world.invibe.ximera.shared.util.LogStorage
import world.invibe.ximera.shared.util.SessionLogInfo
import world.invibe.ximera.shared.util.getLogStorage
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.TimeSource

/**
 * Lightweight in-app log of a connection session. Entries are kept in memory
 * (cleared at the start of each session) and written to a per-session log file.
 *
 * Every line is also echoed to stdout with an `[ConnLog]` prefix.
 */
object ConnectionLog {
    private const val MAX_ENTRIES = 500

    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    private val logStorage: LogStorage by lazy { getLogStorage() }

    private val _savedSessions = MutableStateFlow<List<SessionLogInfo>>(emptyList())
    val savedSessions: StateFlow<List<SessionLogInfo>> = _savedSessions.asStateFlow()

    // Current session file name for appending
    var currentSessionFileName: String? = null
        private set

    /**
     * A monotonic mark keeps the "+Nms" offsets unaffected by wall-clock changes; it is reset by
     * each beginSession.
     */
    private var sessionMark = TimeSource.Monotonic.markNow()

    /**
     * Populates savedSessions on first access to the object, before any session begins.
     */
    init {
        refreshSavedSessions()
    }

    fun refreshSavedSessions() {
        try {
            // On failure the previous list stays published.
            _savedSessions.value = logStorage.listSessionLogs()
        } catch (_: Exception) {
            // Ignore errors
        }
    }

    /**
     * Start a new logging session. Creates a new log file for this connection session.
     */
    @OptIn(ExperimentalTime::class)
    fun beginSession(customSessionId: String? = null) {
        // Restarting the mark makes every later "+Nms" offset count from this session's start.
        sessionMark = TimeSource.Monotonic.markNow()
        _entries.value = emptyList()

        // Create new session file
        val millis = getNowMillis()
        val dt = Instant.fromEpochMilliseconds(millis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // Zero padding keeps a fixed width (month 3 becomes "03"), so file names sort
        // chronologically as plain strings.
        val datePart = "${dt.year}-${dt.month.number.toString().padStart(2, '0')}-${dt.day.toString().padStart(2, '0')}"
        // Hyphens instead of colons keep the time usable in a file name; the header turns them
        // back into colons.
        val timePart = "${dt.hour.toString().padStart(2, '0')}-${dt.minute.toString().padStart(2, '0')}-${dt.second.toString().padStart(2, '0')}"
        // Only the first 8 characters of the id go into the file name; the full id is written to
        // the header.
        val suffix = if (customSessionId != null) "_${customSessionId.take(8)}" else ""
        val fileName = "session_${datePart}_$timePart$suffix.log"
        // Set before the header is written, so every later append goes to this file.
        currentSessionFileName = fileName

        // Write session header
        val header = buildString {
            appendLine("=== Ximera Connection Session ===")
            appendLine("Date: $datePart ${timePart.replace('-', ':')}")
            appendLine("Platform: ${getPlatform().name}")
            appendLine("App Version: ${getAppVersionLabel()}")
            appendLine("HWID: ${getPlatform().hwid}")
            if (customSessionId != null) appendLine("SessionId: $customSessionId")
            appendLine("====================================")
        }
        logStorage.saveSessionLog(fileName, header)
        refreshSavedSessions()
    }

    /**
     * Empties only the in-memory list; the session file, its name and the elapsed-time mark stay
     * as they are.
     */
    fun clear() {
        _entries.value = emptyList()
    }

    fun readSessionLog(fileName: String): String {
        return logStorage.readSessionLog(fileName)
    }

    fun openLogsFolder(): Boolean {
        return logStorage.openLogsFolder()
    }

    val logsDirectory: String
        get() = logStorage.getLogsDirectory()

    fun deleteSessionLog(fileName: String) {
        logStorage.deleteSessionLog(fileName)
        refreshSavedSessions()
    }

    fun clearAllLogs() {
        logStorage.clearAllLogs()
        refreshSavedSessions()
    }

    fun i(message: String) {
        append('I', message)
    }

    fun w(message: String) {
        append('W', message)
    }

    fun e(message: String) {
        append('E', message)
    }

    @OptIn(ExperimentalTime::class)
    private fun append(level: Char, message: String) {
        val elapsedMs = sessionMark.elapsedNow().inWholeMilliseconds
        // For example "+1532ms [W] message".
        val line = "+${elapsedMs}ms [$level] $message"
        // Holds at most MAX_ENTRIES (500) lines, dropping the oldest, and assigns a new list each
        // time, so collectors see every change; update retries when another thread got in first.
        _entries.update { (it + line).takeLast(MAX_ENTRIES) }
        // Until the first beginSession there is no file name, so lines reach only memory and
        // stdout.
        println("[ConnLog] $line")

        // Also append to current session file
        currentSessionFileName?.let { fileName ->
            logStorage.appendSessionLog(fileName, line)
        }
    }
}

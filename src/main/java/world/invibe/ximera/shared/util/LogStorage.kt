package world.invibe.ximera.shared.util

/**
 * Interface for persistent log storage across different platforms
 */
interface LogStorage {
    /**
     * Save a session log to storage
     * @param fileName Session log file name
     * @param content Full log content
     */
    fun saveSessionLog(fileName: String, content: String)

    /**
     * Append a line to a session log file
     * @param fileName Session log file name
     * @param line Log line to append
     */
    fun appendSessionLog(fileName: String, line: String)

    /**
     * Read session log content
     * @param fileName Session log file name
     * @return Log content, or an empty string if the file doesn't exist
     */
    fun readSessionLog(fileName: String): String

    /**
     * Get list of all session log files
     * @return List of session log infos sorted by modification time (newest first)
     */
    fun listSessionLogs(): List<SessionLogInfo>

    /**
     * Get directory where logs are stored
     * @return Absolute path to logs directory
     */
    fun getLogsDirectory(): String

    /**
     * Open logs folder in file manager
     * @return true if successful
     */
    fun openLogsFolder(): Boolean

    /**
     * Delete a session log file
     * @param fileName Session log file name
     * @return true if deleted
     */
    fun deleteSessionLog(fileName: String): Boolean

    /**
     * Delete all session logs
     */
    fun clearAllLogs()
}

/*
 * Describes one session log file: its name, label, time, size and line count.
 */
package world.invibe.ximera.shared.util

data class SessionLogInfo(
    val fileName: String,
    val displayName: String,
    val timestampMillis: Long,
    val fileSizeBytes: Long,
    val lineCount: Int,
)

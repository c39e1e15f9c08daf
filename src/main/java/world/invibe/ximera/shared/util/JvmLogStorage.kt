/*
 * Keeps per-session plain-text logs in one directory and lets callers write, append, read, list,
 * delete and open them. The directory is resolved and created on first use, and every file name is
 * resolved against it. Failures are caught and printed, so callers get an empty result, false or a
 * message string instead of an exception. Listing and clearing only touch regular files named
 * session_*.log, so other files in the folder are left alone.
 */
package world.invibe.ximera.shared.util

import java.awt.Desktop
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * JVM/Desktop implementation of LogStorage.
 * Saves logs to ~/.ximera/logs/ directory.
 */
class JvmLogStorage : LogStorage {

    /**
     * This is resolved once, on first access. If the user.home property is missing, "." puts the
     * folder under the working directory.
     */
    private val logsDir: File by lazy {
        // Use user home directory
        val userHome = System.getProperty("user.home") ?: "."
        val dir = File(userHome, ".ximera${File.separator}logs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    override fun getLogsDirectory(): String {
        return logsDir.absolutePath
    }

    override fun saveSessionLog(fileName: String, content: String) {
        try {
            val file = File(logsDir, fileName)
            // This replaces any existing content of the file.
            file.writeText(content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun appendSessionLog(fileName: String, line: String) {
        try {
            val file = File(logsDir, fileName)
            // Passing true opens the file in append mode and creates it if absent. use closes the
            // writer after each line, so every call reopens the file.
            FileWriter(file, true).use { writer ->
                writer.appendLine(line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun readSessionLog(fileName: String): String {
        // A missing file gives an empty string, but a read failure gives the error text, so both
        // come back as ordinary content.
        return try {
            val file = File(logsDir, fileName)
            if (file.exists()) {
                file.readText()
            } else {
                ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "Error reading log: ${e.message}"
        }
    }

    override fun listSessionLogs(): List<SessionLogInfo> {
        return try {
            // listFiles returns null when the directory can't be read, and that becomes an empty
            // list.
            val files = logsDir.listFiles { file ->
                file.isFile && file.name.startsWith("session_") && file.name.endsWith(".log")
            } ?: emptyArray()
            // Display names show day.month hour:minute with no year, formatted in the default
            // locale.
            val displayFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

            files.sortedByDescending { it.lastModified() }
                .map { file ->
                    val modified = file.lastModified()
                    // An unreadable file is still listed, with zero lines
                    val lineCount = try {
                        // Counting streams each file, so every listing reads all logs in full.
                        file.useLines { it.count() }
                    } catch (e: Exception) {
                        0
                    }

                    SessionLogInfo(
                        fileName = file.name,
                        displayName = displayFormat.format(Date(modified)),
                        timestampMillis = modified,
                        fileSizeBytes = file.length(),
                        lineCount = lineCount
                    )
                }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    override fun openLogsFolder(): Boolean {
        return try {
            // This recreates the folder in case it was deleted after the lazy setup ran.
            if (!logsDir.exists()) logsDir.mkdirs()
            val path = logsDir.canonicalPath
            // orEmpty covers a missing os.name property before the command is chosen.
            val osName = System.getProperty("os.name").orEmpty()

            // Launch the OS file manager on the logs directory, discarding its output.
            ProcessBuilder(logsFolderOpenCommand(osName, path))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // true only means the process started, not that a file manager showed the folder.
            true
        } catch (e: Exception) {
            // If the launch throws, this falls back to AWT Desktop. When that also fails, both
            // exceptions are printed.
            try {
                if (Desktop.isDesktopSupported() &&
                    Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
                ) {
                    Desktop.getDesktop().open(logsDir)
                    true
                } else {
                    e.printStackTrace()
                    false
                }
            } catch (desktopError: Exception) {
                desktopError.printStackTrace()
                e.printStackTrace()
                false
            }
        }
    }

    override fun deleteSessionLog(fileName: String): Boolean {
        return try {
            File(logsDir, fileName).let { 
                // A missing file gives false without trying to delete it. Exceptions also give
                // false, and are not printed.
                it.exists() && it.delete() 
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun clearAllLogs() {
        try {
            // The results of delete are ignored, so files that can't be removed stay without
            // notice.
            logsDir.listFiles { file ->
                file.isFile && file.name.startsWith("session_") && file.name.endsWith(".log")
            }?.forEach { it.delete() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Builds the platform command that opens a log directory, chosen by substring of the lowercased OS
 * name, and supplies the JVM log storage.
 */
package world.invibe.ximera.shared.util

import java.util.Locale

fun logsFolderOpenCommand(osName: String, directoryPath: String): List<String> {
    val os = osName.lowercase(Locale.ROOT)
    return when {
        os.contains("win") -> listOf("explorer.exe", directoryPath)
        os.contains("mac") -> listOf("open", directoryPath)
        else -> listOf("xdg-open", directoryPath)
    }
}

fun getLogStorage(): LogStorage = JvmLogStorage()

/*
 * Supplies desktop app selection, branching on the lowercased os.name property: Windows goes to
 * WindowsInstalledApps and WindowsExeIcon, macOS lists bundles in /Applications, and other systems
 * get an empty list. Typed or stored paths are trimmed and unquoted first. The picker shows a
 * native file dialog on the Swing event thread and blocks its caller until it closes.
 */
package world.invibe.ximera

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import javax.swing.SwingUtilities

fun listInstalledApps(): List<InstalledApp> {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        os.contains("win") -> WindowsInstalledApps.list()
        os.contains("mac") -> macInstalledApps()
        else -> emptyList()
    }
}

fun loadAppIconBytes(appId: String): ByteArray? {
    // Surrounding spaces and double quotes are stripped, so a quoted path padded with spaces
    // becomes the bare path; blank input gives null.
    val path = appId.trim().trim('"')
    if (path.isEmpty()) return null
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return if (os.contains("win")) {
        WindowsExeIcon.pngBytes(path)
    } else {
        val file = File(path)
        // Off Windows, the path must exist on disk before its absolute form is passed on.
        if (!file.exists()) null else WindowsExeIcon.pngBytes(file.absolutePath)
    }
}

fun resolveManualExcludedApp(raw: String): String? {
    val typed = raw.trim().trim('"')
    if (typed.isEmpty()) return null
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return if (os.contains("win")) {
        WindowsInstalledApps.normalizeExePath(typed)
    } else {
        val file = File(typed)
        // Only regular files and .app bundles, as the macOS app list has them, qualify;
        // canonicalPath can throw, and then the absolute path is used instead.
        if (!file.isFile && !(file.isDirectory && file.name.endsWith(".app"))) null
        else try { file.canonicalPath } catch (e: Exception) { file.absolutePath }
    }
}

fun scanVpnAwarePackages(
    cache: Map<String, VpnAwareCacheEntry>,
): VpnAwareScanResult = VpnAwareScanResult(
    // Desktop has no VPN co-install signal — always empty, cache passed
    // through unchanged.
    packages = emptyList(),
    cache = cache,
)

fun pickExecutablePath(): String? {
    var picked: String? = null
    val onEdt = Runnable {
        val dlg = FileDialog(null as Frame?, "exe", FileDialog.LOAD).apply {
            filenameFilter = FilenameFilter { _, name -> name.endsWith(".exe", ignoreCase = true) }
            file = "*.exe"
        }
        // The dialog is modal, so this blocks until the user picks or cancels; a cancel leaves
        // file null and the result null.
        dlg.isVisible = true
        val fileName = dlg.file
        val dir = dlg.directory
        if (!fileName.isNullOrBlank() && !dir.isNullOrBlank()) {
            picked = File(dir, fileName).absolutePath
        }
    }
    // invokeAndWait waits for the Runnable to finish, so picked is set before it is read; on the
    // event thread itself it would throw, hence the direct run.
    if (SwingUtilities.isEventDispatchThread()) onEdt.run() else SwingUtilities.invokeAndWait(onEdt)
    return picked
}

private fun macInstalledApps(): List<InstalledApp> {
    val apps = File("/Applications")
    if (!apps.isDirectory) return emptyList()
    // listFiles gives null on an I/O error, read as no entries.
    return apps.listFiles().orEmpty()
        .filter { it.isDirectory && it.name.endsWith(".app") }
        .map { InstalledApp(packageName = it.absolutePath, label = it.name.removeSuffix(".app")) }
        .sortedBy { it.label.lowercase() }
}

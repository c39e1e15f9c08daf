/*
 * Builds the list of installed Windows programs from Start Menu shortcuts and from the DisplayIcon
 * values under the registry Uninstall keys. list first reads the .lnk files under both Start Menu
 * roots, drops labels that match skipName and resolves each target through
 * WindowsShellLink.parseTargetPath. It then adds the registry name and icon pairs. Every candidate
 * goes through addEntry, which normalizes the path, filters it and keeps one entry per lower-cased
 * executable path. The result is sorted case-insensitively by label. Unreadable shortcuts,
 * registry keys and values are skipped one at a time instead of failing the whole listing.
 */
package world.invibe.ximera

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

internal object WindowsInstalledApps {
    /**
     * Matched anywhere in a label, ignoring case, to drop uninstaller, help, readme, website and
     * documentation entries; some of the alternatives are in a non-Latin script.
     */
    private val skipName = Regex(
        """uninstall|unins000|удален|help|справк|readme|website|release notes|documentation|документац""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matched against normalized paths to exclude System32, SysWOW64, WindowsApps and uninstaller
     * executables.
     */
    private val skipTarget = Regex(
        """\\Windows\\(System32|SysWOW64)\\|\\WindowsApps\\|unins000\.exe$|uninstall\.exe$""",
        RegexOption.IGNORE_CASE,
    )

    fun list(): List<InstalledApp> {
        val byKey = LinkedHashMap<String, InstalledApp>()
        for (lnk in startMenuShortcuts()) {
            val label = lnk.nameWithoutExtension
            if (skipName.containsMatchIn(label)) continue
            val target = runCatching {
                WindowsShellLink.parseTargetPath(lnk.readBytes())
            }.getOrNull() ?: continue
            addEntry(byKey, label, target)
        }
        for ((name, icon) in uninstallDisplayIcons()) {
            addEntry(byKey, name, icon)
        }
        // Insertion order is discarded here, because the values are re-sorted by lower-cased
        // label.
        return byKey.values.sortedBy { it.label.lowercase() }
    }

    internal fun normalizeExePath(raw: String): String? {
        var path = raw.trim().trim('"')
        if (path.isEmpty()) return null
        path = WindowsShellLink.expandEnvVars(path)
        // DisplayIcon values may carry an icon index after the last comma; a folder name may hold
        // commas too.
        if (!path.endsWith(".exe", ignoreCase = true)) path = path.substringBeforeLast(',').trim().trim('"')
        // Paths with no comma and no .exe ending, such as .ico files, stop here.
        if (!path.endsWith(".exe", ignoreCase = true)) return null
        // The backslash check matches any full path to explorer.exe but not names such as
        // myexplorer.exe.
        if (path.equals("explorer.exe", ignoreCase = true) ||
            path.endsWith("\\explorer.exe", ignoreCase = true)
        ) {
            return null
        }
        val file = File(path)
        // Only existing files pass; canonicalPath is preferred, with absolutePath used when it
        // throws.
        if (!file.isFile) return null
        return try {
            file.canonicalPath
        } catch (e: Exception) {
            file.absolutePath
        }
    }

    internal fun startMenuRoots(): List<File> {
        val roots = mutableListOf<File>()
        // These cover the all-users and current-user Start Menus; unset variables and missing
        // folders are dropped.
        System.getenv("ProgramData")?.let {
            roots.add(File(it, "Microsoft/Windows/Start Menu/Programs"))
        }
        System.getenv("APPDATA")?.let {
            roots.add(File(it, "Microsoft/Windows/Start Menu/Programs"))
        }
        return roots.filter { it.isDirectory }
    }

    /**
     * The walk is lazy and goes at most eight levels deep under each root.
     */
    private fun startMenuShortcuts(): Sequence<File> =
        startMenuRoots().asSequence().flatMap { root ->
            root.walkTopDown()
                .maxDepth(8)
                .filter { it.isFile && it.extension.equals("lnk", ignoreCase = true) }
        }

    private fun uninstallDisplayIcons(): List<Pair<String, String>> {
        // The native, WOW6432Node and per-user keys can list the same program, and addEntry later
        // deduplicates these by path.
        val hives = listOf(
            WinReg.HKEY_LOCAL_MACHINE to "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_LOCAL_MACHINE to "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_CURRENT_USER to "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
        )
        val out = mutableListOf<Pair<String, String>>()
        for ((root, path) in hives) {
            // A hive path that is missing or unreadable moves the loop on to the next one.
            val keys = try {
                Advapi32Util.registryGetKeys(root, path)
            } catch (e: Throwable) {
                continue
            }
            for (sub in keys) {
                val keyPath = "$path\\$sub"
                // Each subkey has its own runCatching, so one bad entry does not stop the loop;
                // return@runCatching ends only that subkey.
                runCatching {
                    // Entries flagged as system components are hidden from the user.
                    if (Advapi32Util.registryValueExists(root, keyPath, "SystemComponent") &&
                        Advapi32Util.registryGetIntValue(root, keyPath, "SystemComponent") == 1
                    ) {
                        return@runCatching
                    }
                    val name = registryString(root, keyPath, "DisplayName")?.trim().orEmpty()
                    if (name.isEmpty()) return@runCatching
                    val icon = registryString(root, keyPath, "DisplayIcon")?.trim().orEmpty()
                    if (icon.isEmpty()) return@runCatching
                    out.add(name to icon)
                }
            }
        }
        return out
    }

    private fun registryString(
        root: WinReg.HKEY,
        path: String,
        value: String,
    ): String? = runCatching {
        // Absent values and any exception during the read both become null.
        if (!Advapi32Util.registryValueExists(root, path, value)) null
        else Advapi32Util.registryGetStringValue(root, path, value)
    }.getOrNull()

    // Keeps one entry per executable, preferring the shorter label.
    private fun addEntry(
        byKey: LinkedHashMap<String, InstalledApp>,
        label: String,
        rawPath: String,
    ) {
        val path = normalizeExePath(rawPath) ?: return
        if (skipTarget.containsMatchIn(path)) return
        if (path.endsWith(WINDOWS_PACKAGED_EXE_NAME, ignoreCase = true)) return
        // A blank label falls back to the file name, so C:\Tools\foo.exe gives foo; skipName is
        // checked again because registry names skipped the earlier check.
        val trimmedLabel = label.trim().ifBlank { File(path).nameWithoutExtension }
        if (skipName.containsMatchIn(trimmedLabel)) return
        val key = path.lowercase()
        val existing = byKey[key]
        // Strict less-than keeps the earlier entry when lengths tie; Foo (3 characters) replaces
        // Foo Editor (10) whichever comes first.
        if (existing == null || trimmedLabel.length < existing.label.length) {
            byKey[key] = InstalledApp(packageName = path, label = trimmedLabel)
        }
    }
}

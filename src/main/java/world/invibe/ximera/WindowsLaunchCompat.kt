package world.invibe.ximera

import java.io.File

/** Relative temp directory used under `PUBLIC` and `ProgramData`. */
internal const val WINDOWS_NATIVE_TEMP_REL = "Ximera/tmp"

/** ASCII-only path check (printable ASCII). Empty strings are rejected. */
internal fun isAllAsciiPath(path: String): Boolean =
    path.isNotEmpty() && path.all { it.code in 0x20..0x7E }

/**
 * Returns the first candidate whose absolute path is printable ASCII, in this order:
 * `PUBLIC`, `WINDIR\Temp\Ximera`, `ProgramData`, then the current JVM temp directory.
 * Blank or missing inputs are skipped.
 */
internal fun selectAsciiNativeTempDir(
    publicDir: String?,
    winDir: String?,
    programData: String?,
    currentTmp: String?,
): File? {
    // Blank or null inputs map to null and are dropped, so the remaining candidates keep their
    // priority order.
    val candidates = listOfNotNull(
        publicDir?.takeIf { it.isNotBlank() }?.let { File(it, WINDOWS_NATIVE_TEMP_REL) },
        winDir?.takeIf { it.isNotBlank() }?.let { File(it, "Temp/Ximera") },
        programData?.takeIf { it.isNotBlank() }?.let { File(it, WINDOWS_NATIVE_TEMP_REL) },
        currentTmp?.takeIf { it.isNotBlank() }?.let { File(it) },
    )
    // The check runs on the absolute path, so a relative currentTmp is first resolved against the
    // working directory. Returns null when no candidate is ASCII.
    return candidates.firstOrNull { isAllAsciiPath(it.absolutePath) }
}

/**
 * Points `java.io.tmpdir` and `jna.tmpdir` at an ASCII-only directory on Windows,
 * so native libraries are extracted to a path without non-ASCII segments.
 */
internal fun prepareWindowsNativeLibraries() {
    if (!isWindowsDesktop()) return

    val dir = selectAsciiNativeTempDir(
        System.getenv("PUBLIC"),
        System.getenv("WINDIR") ?: System.getenv("SystemRoot"),
        System.getenv("ProgramData"),
        System.getProperty("java.io.tmpdir"),
    ) ?: return
    try {
        // mkdirs returns false when the directory already exists, so its result is ignored and the
        // isDirectory check decides.
        dir.mkdirs()
        if (!dir.isDirectory) return
        val path = dir.absolutePath
        // Both properties are set to the same path, and only once the directory is known to exist.
        System.setProperty("java.io.tmpdir", path)
        System.setProperty("jna.tmpdir", path)
    } catch (_: Exception) {
        // Best effort; keep the default temp directory.
    }
}

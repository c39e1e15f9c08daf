/*
 * Gives the process a fixed Shell app id and, when it runs as the packaged executable, creates a
 * Start Menu shortcut to it. registerWindowsDesktopApp sets the id, then starts a daemon thread
 * that runs ensurePackagedStartMenuShortcut. That function builds the .lnk path under APPDATA and
 * runs the PowerShell script from startMenuShortcutProcessCommand, which saves the shortcut
 * through WScript.Shell.
 */
package world.invibe.ximera

import com.sun.jna.WString

import java.io.File

internal const val WINDOWS_APP_USER_MODEL_ID = "world.invibe.ximera.Ximera"

internal const val WINDOWS_APP_DISPLAY_NAME = "Ximera"

internal const val WINDOWS_PACKAGED_EXE_NAME = "Ximera.exe"

/** True when [command] points at the packaged Ximera executable. */
internal fun isPackagedWindowsExecutable(command: String?): Boolean {
    if (command.isNullOrBlank()) return false
    // Only the file name is compared, ignoring case, so C:\x\XIMERA.EXE matches whatever its
    // directory.
    return File(command).name.equals(WINDOWS_PACKAGED_EXE_NAME, ignoreCase = true)
}

/** Start Menu `Programs` shortcut for the app. */
internal fun windowsStartMenuShortcutFile(appData: String): File =
    File(appData, "Microsoft/Windows/Start Menu/Programs/$WINDOWS_APP_DISPLAY_NAME/$WINDOWS_APP_DISPLAY_NAME.lnk")

/**
 * Each value goes through psQuote, so C:\it's\Ximera.exe becomes 'C:\it''s\Ximera.exe' and cannot
 * end the literal early.
 */
internal fun startMenuShortcutProcessCommand(exe: File, shortcut: File): List<String> {
    // PowerShell single-quoted literal; embedded quotes are doubled.
    fun psQuote(value: String): String =
        "'" + value.replace("'", "''") + "'"

    val target = psQuote(exe.absolutePath)
    val workingDir = psQuote(exe.parent ?: exe.absolutePath)
    // The ",0" suffix selects the first icon in the executable.
    val iconLocation = psQuote("${exe.absolutePath},0")
    val description = psQuote(WINDOWS_APP_DISPLAY_NAME)
    val linkPath = psQuote(shortcut.absolutePath)
    val script = buildString {
        append("\$s = (New-Object -ComObject WScript.Shell).CreateShortcut($linkPath); ")
        append("\$s.TargetPath = $target; ")
        append("\$s.WorkingDirectory = $workingDir; ")
        append("\$s.IconLocation = $iconLocation; ")
        append("\$s.Description = $description; ")
        append("\$s.Save()")
    }
    return listOf(
        "powershell.exe",
        "-NoProfile",
        "-NonInteractive",
        "-ExecutionPolicy",
        "Bypass",
        "-Command",
        script,
    )
}

/** Registers Shell app id + .lnk (see [ensurePackagedStartMenuShortcut]); Windows-only. */
internal fun registerWindowsDesktopApp() {
    if (!isWindowsDesktop()) return
    runCatching {
        Shell32AppId.INSTANCE.SetCurrentProcessExplicitAppUserModelID(WString(WINDOWS_APP_USER_MODEL_ID))
    }
    // The daemon thread keeps the wait on PowerShell off startup and does not hold the JVM open.
    Thread(
        {
            runCatching { ensurePackagedStartMenuShortcut() }
        },
        "ximera-start-menu",
    ).apply { isDaemon = true }.start()
}

private fun ensurePackagedStartMenuShortcut() {
    val command = ProcessHandle.current().info().command().orElse(null)
    if (!isPackagedWindowsExecutable(command)) return

    // The canonical form gives the shortcut an absolute target.
    val exe = File(command).canonicalFile
    val appData = System.getenv("APPDATA") ?: return

    val shortcut = windowsStartMenuShortcutFile(appData)
    shortcut.parentFile?.mkdirs()

    // Output is discarded and the exit code is ignored. The shortcut is rewritten on every
    // packaged launch.
    ProcessBuilder(startMenuShortcutProcessCommand(exe, shortcut))
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()
        .waitFor()
}

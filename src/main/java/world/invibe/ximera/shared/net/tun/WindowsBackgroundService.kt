/*
 * Registers, checks and removes a Windows scheduled task that starts the app with a background
 * flag whenever the user logs on. Launch flags are mapped to an action, and handleCli performs
 * install or uninstall for the matching flag. setEnabled does this directly when elevated;
 * otherwise it relaunches the app elevated with the same flag and polls schtasks until the task
 * state matches. install builds the task XML from the relaunch spec and the current user, writes
 * it to a temporary UTF-16LE file and passes that file to schtasks /Create. handleCli, isInstalled
 * and setEnabled return false off Windows.
 */
package world.invibe.ximera.shared.net.tun

import world.invibe.ximera.shared.viewmodel.ConnectionLog
import java.io.File
import java.io.FileOutputStream

/**
 * Installs a HighestAvailable logon task ("XimeraVPN") that launches Ximera hidden in the tray.
 */
object WindowsBackgroundService {
    const val FLAG_BACKGROUND = "--ximera-background"
    const val FLAG_INSTALL = "--ximera-install-service"
    const val FLAG_UNINSTALL = "--ximera-uninstall-service"
    /**
     * The same name is used for schtasks /TN and for the task's URI, so query, create and delete
     * all target one task.
     */
    const val TASK_NAME = "XimeraVPN"

    enum class LaunchAction {
        Ui,
        Background,
        Install,
        Uninstall,
    }

    /**
     * The order of the checks sets precedence: uninstall beats install, which beats background.
     * Args holding both FLAG_INSTALL and FLAG_UNINSTALL yield Uninstall. Only exact matches count,
     * so "--ximera-install-service=1" falls through to Ui.
     */
    fun parseLaunchAction(args: List<String>): LaunchAction =
        when {
            args.any { it == FLAG_UNINSTALL } -> LaunchAction.Uninstall
            args.any { it == FLAG_INSTALL } -> LaunchAction.Install
            args.any { it == FLAG_BACKGROUND } -> LaunchAction.Background
            else -> LaunchAction.Ui
        }

    /**
     * Handles [FLAG_INSTALL]/[FLAG_UNINSTALL]. Returns true when install or uninstall ran;
     * false off Windows or for any other launch action.
     */
    fun handleCli(args: List<String>): Boolean {
        if (!WindowsElevation.isWindows()) return false
        // True tells the caller the launch was a one-shot install or uninstall even when it
        // failed; the outcome is only logged.
        when (parseLaunchAction(args)) {
            LaunchAction.Install -> {
                val ok = install()
                ConnectionLog.i(
                    if (ok) "Windows background service registered ($TASK_NAME)"
                    else "Failed to register Windows background service",
                )
                return true
            }

            LaunchAction.Uninstall -> {
                val ok = uninstall()
                ConnectionLog.i(
                    if (ok) "Windows background service removed"
                    else "Failed to remove Windows background service",
                )
                return true
            }

            LaunchAction.Ui, LaunchAction.Background -> return false
        }
    }

    fun isInstalled(): Boolean {
        if (!WindowsElevation.isWindows()) return false
        return try {
            // Exit code 0 from /Query means the task exists; any other code, or any exception,
            // counts as not installed.
            val (code, _) = WindowsTunEngine.runCmd(
                listOf("schtasks.exe", "/Query", "/TN", TASK_NAME),
                8,
            )
            code == 0
        } catch (_: Exception) {
            false
        }
    }

    /** Installs or removes the logon task; self-elevates when not already elevated. */
    fun setEnabled(enabled: Boolean): Boolean {
        if (!WindowsElevation.isWindows()) return false
        // Returning early when the state already matches keeps repeated calls from showing a UAC
        // prompt.
        if (isInstalled() == enabled) return true
        if (!WindowsElevation.isCurrentProcessElevated()) {
            val flag = if (enabled) FLAG_INSTALL else FLAG_UNINSTALL
            // The elevated copy receives the same install or uninstall flag that handleCli acts
            // on.
            val launched = WindowsElevation.launchElevated(
                listOf(WindowsElevation.FLAG_ELEVATED, flag),
                true,
            )
            if (!launched) {
                ConnectionLog.w("UAC declined — Windows background service was not changed")
                return false
            }
            // The elevated process runs separately, so the task state is polled every 250 ms up to
            // 24 times, about 6 seconds. If it still differs, one last query decides the result.
            repeat(24) {
                Thread.sleep(250)
                if (isInstalled() == enabled) return true
            }
            return isInstalled() == enabled
        }
        return if (enabled) install() else uninstall()
    }

    fun install(): Boolean {
        // Without a relaunch spec there is no command for the task to run, so nothing is created.
        val spec = backgroundLaunchSpec() ?: run {
            ConnectionLog.w("Cannot build Ximera launch command for the logon task")
            return false
        }
        val xml = buildTaskXml(
            command = spec.file,
            arguments = spec.parameters,
            workingDirectory = spec.directory,
            userId = currentUserId(),
        )
        // The temp file is created before the try block but deleted in finally whatever the
        // schtasks outcome.
        val xmlFile = File.createTempFile("ximera-service-", ".xml")
        return try {
            // The task XML declares UTF-16, so it is written as UTF-16LE with a BOM.
            writeUtf16Le(xmlFile, xml)
            val (code, out) = WindowsTunEngine.runCmd(
                listOf(
                    "schtasks.exe", "/Create",
                    "/TN", TASK_NAME,
                    "/XML", xmlFile.absolutePath,
                    "/F",
                ),
                20,
            )
            if (code != 0) {
                ConnectionLog.w("schtasks /Create failed ($code): ${out.trim()}")
                return false
            }
            // Success is confirmed by querying the task rather than by trusting the /Create exit
            // code alone.
            isInstalled()
        } catch (e: Exception) {
            ConnectionLog.w("Windows background service install failed: ${e.message}")
            false
        } finally {
            xmlFile.delete()
        }
    }

    fun uninstall(): Boolean {
        return try {
            val (code, out) = WindowsTunEngine.runCmd(
                listOf("schtasks.exe", "/Delete", "/TN", TASK_NAME, "/F"),
                8,
            )
            // A non-zero exit is tolerated when the task is absent anyway, so deleting a task that
            // never existed still returns true.
            if (code != 0 && isInstalled()) {
                ConnectionLog.w("schtasks /Delete failed ($code): ${out.trim()}")
                return false
            }
            !isInstalled()
        } catch (e: Exception) {
            ConnectionLog.w("Windows background service uninstall failed: ${e.message}")
            false
        }
    }

    internal fun backgroundLaunchSpec(): WindowsElevation.RelaunchSpec? =
        WindowsElevation.currentRelaunchSpec(listOf(FLAG_BACKGROUND))

    internal fun currentUserId(): String {
        val user = System.getenv("USERNAME")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.name").orEmpty()
        val domain = System.getenv("USERDOMAIN")?.takeIf { it.isNotBlank() }
        return when {
            user.isEmpty() -> ""
            domain != null -> "$domain\\$user"
            else -> user
        }
    }

    /**
     * The ampersand is replaced first so the entities added later are not escaped twice, e.g.
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    internal fun xmlEscape(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    internal fun buildTaskXml(
        command: String,
        arguments: String,
        workingDirectory: String,
        userId: String,
    ): String {
        val cmd = xmlEscape(command)
        val args = xmlEscape(arguments)
        val dir = xmlEscape(workingDirectory)
        val user = xmlEscape(userId)
        // An empty user leaves out UserId in both the logon trigger and the principal.
        val userXml = if (user.isEmpty()) "" else "<UserId>$user</UserId>"
        // The raw arguments are tested, so empty arguments give no Arguments element at all.
        val argsXml = if (arguments.isEmpty()) "" else "<Arguments>$args</Arguments>"
        // trimIndent strips the shared indentation so the XML declaration starts the text. In this
        // raw string the backslash stays literal while $TASK_NAME is still interpolated, giving a
        // URI of a backslash followed by the task name. PT0S removes the run time limit, and
        // IgnoreNew stops a second logon from starting another instance.
        return """
            <?xml version="1.0" encoding="UTF-16"?>
            <Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
              <RegistrationInfo>
                <Description>Starts Ximera in the tray after Windows sign-in and keeps the VPN tunnel running.</Description>
                <URI>\$TASK_NAME</URI>
              </RegistrationInfo>
              <Triggers>
                <LogonTrigger>
                  <Enabled>true</Enabled>
                  $userXml
                </LogonTrigger>
              </Triggers>
              <Principals>
                <Principal id="Author">
                  $userXml
                  <LogonType>InteractiveToken</LogonType>
                  <RunLevel>HighestAvailable</RunLevel>
                </Principal>
              </Principals>
              <Settings>
                <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
                <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
                <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
                <AllowHardTerminate>true</AllowHardTerminate>
                <StartWhenAvailable>true</StartWhenAvailable>
                <RunOnlyIfNetworkAvailable>false</RunOnlyIfNetworkAvailable>
                <IdleSettings>
                  <StopOnIdleEnd>false</StopOnIdleEnd>
                  <RestartOnIdle>false</RestartOnIdle>
                </IdleSettings>
                <AllowStartOnDemand>true</AllowStartOnDemand>
                <Enabled>true</Enabled>
                <Hidden>true</Hidden>
                <RunOnlyIfIdle>false</RunOnlyIfIdle>
                <WakeToRun>false</WakeToRun>
                <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
                <Priority>7</Priority>
              </Settings>
              <Actions Context="Author">
                <Exec>
                  <Command>$cmd</Command>
                  $argsXml
                  <WorkingDirectory>$dir</WorkingDirectory>
                </Exec>
              </Actions>
            </Task>
        """.trimIndent()
    }

    internal fun writeUtf16Le(file: File, text: String) {
        FileOutputStream(file).use { out ->
            out.write(byteArrayOf(0xFF.toByte(), 0xFE.toByte()))
            out.write(text.toByteArray(Charsets.UTF_16LE))
        }
    }
}

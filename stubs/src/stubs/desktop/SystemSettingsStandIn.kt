/*
 * Stand-in for two Windows machine settings that Linux lacks: the WinINet system proxy
 * (HKCU Internet Settings ProxyEnable/ProxyServer) and the kill-switch firewall block
 * (netsh advfirewall rule). The app's own Windows code (world.invibe.ximera.WindowsSystemProxy,
 * WindowsKillSwitch) does the real work on Windows; elsewhere setSystemProxy/setKillSwitchBlocking
 * come here. Nothing on this machine changes: what was asked is kept in memory, written to the
 * state file ~/.ximera/stand-ins/system-settings.properties and printed.
 */
package stubs.desktop

import java.io.File
import java.util.Properties

object SystemSettingsStandIn {
    /** Whether the system proxy was last asked to be on. */
    @Volatile
    var proxyEnabled: Boolean = false
        private set

    /** The proxy last asked for, as "host:port"; blank when it was switched off. */
    @Volatile
    var proxyServer: String = ""
        private set

    /** Whether the kill-switch block was last asked to be on. */
    @Volatile
    var killSwitchBlocking: Boolean = false
        private set

    /** Where the last state asked for is written. */
    val stateFile: File
        get() = File(System.getProperty("user.home") ?: ".", ".ximera/stand-ins/system-settings.properties")

    @Synchronized
    fun setSystemProxy(enabled: Boolean, host: String, port: Int) {
        proxyEnabled = enabled
        proxyServer = if (enabled) "$host:$port" else ""
        record(if (enabled) "system proxy on: socks=$host:$port" else "system proxy off")
    }

    @Synchronized
    fun setKillSwitchBlocking(blocking: Boolean) {
        killSwitchBlocking = blocking
        record(if (blocking) "kill switch: outbound blocked" else "kill switch: block removed")
    }

    private fun record(what: String) {
        println("[stand-in] $what")
        runCatching {
            val props = Properties()
            props.setProperty("proxyEnabled", proxyEnabled.toString())
            props.setProperty("proxyServer", proxyServer)
            props.setProperty("killSwitchBlocking", killSwitchBlocking.toString())
            val file = stateFile
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "system settings asked for (stand-in)") }
        }
    }
}

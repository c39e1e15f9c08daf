package world.invibe.ximera

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import world.invibe.ximera.shared.net.tun.WindowsTunEngine

/**
 * The per-user WinINet proxy (HKCU Internet Settings), which browsers and most apps follow.
 * Turning it on points them at the local SOCKS5 server.
 */
internal object WindowsSystemProxy {
    private const val INTERNET_SETTINGS = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private const val INTERNET_OPTION_REFRESH = 37
    private const val INTERNET_OPTION_SETTINGS_CHANGED = 39

    fun apply(enabled: Boolean, host: String, port: Int) {
        val root = WinReg.HKEY_CURRENT_USER
        // The server is written before the switch, so the proxy never turns on with a stale address.
        if (enabled) {
            Advapi32Util.registrySetStringValue(root, INTERNET_SETTINGS, "ProxyServer", "socks=$host:$port")
        }
        Advapi32Util.registrySetIntValue(root, INTERNET_SETTINGS, "ProxyEnable", if (enabled) 1 else 0)
        // Running apps keep their WinINet settings until told that they changed.
        WinInetOptions.INSTANCE.InternetSetOption(null, INTERNET_OPTION_SETTINGS_CHANGED, null, 0)
        WinInetOptions.INSTANCE.InternetSetOption(null, INTERNET_OPTION_REFRESH, null, 0)
    }
}

/** The wininet binding loads when INSTANCE is first accessed. */
internal interface WinInetOptions : StdCallLibrary {
    fun InternetSetOption(hInternet: Pointer?, dwOption: Int, lpBuffer: Pointer?, dwBufferLength: Int): Boolean

    companion object {
        val INSTANCE: WinInetOptions =
            Native.load("wininet", WinInetOptions::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}

/**
 * Kill-switch blocking through Windows Firewall: one outbound block rule for every remote
 * address. Loopback is not filtered by the firewall, so the local proxy stays reachable.
 */
internal object WindowsKillSwitch {
    const val RULE_NAME = "XimeraKillSwitch"

    fun apply(blocking: Boolean) {
        // Any earlier rule goes first, so at most one stays; "no rules match" is not an error here.
        WindowsTunEngine.runCmd(
            listOf("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE_NAME"),
            8,
        )
        if (!blocking) return
        val (code, out) = WindowsTunEngine.runCmd(
            listOf(
                "netsh", "advfirewall", "firewall", "add", "rule",
                "name=$RULE_NAME", "dir=out", "action=block", "remoteip=any", "profile=any", "enable=yes",
            ),
            8,
        )
        if (code != 0) throw IllegalStateException("netsh add rule failed ($code): ${out.trim()}")
    }
}

package world.invibe.ximera

import stubs.desktop.SystemSettingsStandIn
import world.invibe.ximera.shared.inbox.PushTokenStore
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.tun.WindowsBackgroundService
import world.invibe.ximera.shared.protocol.DeviceInfo
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/** Wall-clock time in epoch milliseconds. */
val nowMillis: Long
    get() = System.currentTimeMillis()

/** Same as [nowMillis]; the JVM name keeps it apart from the property's getter. */
@JvmName("currentNowMillis")
fun getNowMillis(): Long = nowMillis

/**
 * The app version from the jar manifest; "dev" when run from classes (no manifest version).
 */
val appVersionLabel: String by lazy {
    JVMPlatform::class.java.`package`?.implementationVersion?.takeIf { it.isNotBlank() } ?: "dev"
}

/** Same as [appVersionLabel]; the JVM name keeps it apart from the property's getter. */
@JvmName("currentAppVersionLabel")
fun getAppVersionLabel(): String = appVersionLabel

/** Control-plane base URLs, freshest first (see [EndpointDirectory.urls]); read anew on each use. */
val controlPlaneUrls: List<String>
    get() = EndpointDirectory.shared.urls()

/** This build is the desktop (JVM) client. */
fun isAndroidPlatform(): Boolean = false

/**
 * What the control plane learns about this device: the stable hardware id, OS, app version,
 * model (OS plus host name) and the stored push token, if any.
 */
fun currentDeviceInfo(): DeviceInfo {
    val p = platform
    return DeviceInfo(
        deviceId = p.hwid,
        platform = p.kind,
        osName = p.name,
        appVersion = appVersionLabel,
        deviceModel = p.deviceModel,
        pushToken = PushTokenStore.current().ifBlank { null },
        pushPlatform = PushTokenStore.platform().ifBlank { null },
    )
}

/**
 * Points the system proxy at the local SOCKS5 server ([host]:[port]) or switches it off.
 * Windows sets WinINet's proxy; other systems have no such setting, and a stand-in records it.
 */
fun setSystemProxy(enabled: Boolean, host: String = "", port: Int = 0) {
    try {
        if (isWindowsDesktop()) {
            WindowsSystemProxy.apply(enabled, host, port)
        } else {
            SystemSettingsStandIn.setSystemProxy(enabled, host, port)
        }
    } catch (e: Throwable) {
        ConnectionLog.w("System proxy ${if (enabled) "on" else "off"} failed: ${e.message}")
    }
}

/**
 * Blocks (true) or allows (false) outbound traffic while the kill switch holds after an
 * unexpected drop. Windows uses a firewall rule; elsewhere a stand-in records it.
 */
fun setKillSwitchBlocking(blocking: Boolean) {
    try {
        if (isWindowsDesktop()) {
            WindowsKillSwitch.apply(blocking)
        } else {
            SystemSettingsStandIn.setKillSwitchBlocking(blocking)
        }
    } catch (e: Throwable) {
        ConnectionLog.w("Kill switch ${if (blocking) "block" else "unblock"} failed: ${e.message}")
    }
}

/**
 * Android refreshes its quick-settings tile and notification here. The desktop tray and window
 * read [world.invibe.ximera.shared.viewmodel.VpnStateHolder.status] themselves, so nothing
 * else is told.
 */
fun notifyVpnStatusChanged() {}

fun isWindowsBackgroundServiceInstalled(): Boolean = WindowsBackgroundService.isInstalled()

/** Installs or removes the logon task; false off Windows or when it could not be changed. */
fun setWindowsBackgroundServiceEnabled(enabled: Boolean): Boolean =
    WindowsBackgroundService.setEnabled(enabled)

/** Battery optimisation is an Android setting; the desktop is never restricted by it. */
fun isIgnoringBatteryOptimizations(): Boolean = true

/** Android-only prompt; nothing to ask on the desktop. */
fun requestIgnoreBatteryOptimizations() {}

/** Android-only system VPN screen; the desktop has none. */
fun openVpnSystemSettings() {}

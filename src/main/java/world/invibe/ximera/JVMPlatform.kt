package world.invibe.ximera

import java.io.File
import java.net.InetAddress
import java.util.Locale

class JVMPlatform : Platform {
    /**
     * For example "Linux 6.1"; the version is dropped when blank, and "Desktop" stands in when
     * os.name is absent.
     */
    override val name: String = buildString {
        append(System.getProperty("os.name") ?: "Desktop")
        System.getProperty("os.version")?.takeIf { it.isNotBlank() }?.let { append(" ").append(it) }
    }
    override val language: String = Locale.getDefault().language
    override val kind: String = "desktop"
    /** OS name plus the machine's host name, when one is known. */
    override val deviceModel: String = buildString {
        append(System.getProperty("os.name") ?: "Desktop")
        val host = desktopHostName()
        if (host.isNotBlank()) append(" · ").append(host)
    }
    /**
     * Read once, when this instance is built.
     */
    override val hwid: String = DesktopHwid.get()
}

/** The platform this process runs on; built once, on first use. */
val platform: Platform by lazy { JVMPlatform() }

/** Same as [platform]; the JVM name keeps it apart from the property's getter. */
@JvmName("currentPlatform")
fun getPlatform(): Platform = platform

/**
 * The machine's host name without a name lookup: COMPUTERNAME on Windows, HOSTNAME or
 * /etc/hostname elsewhere, then the JDK's local host name. Blank when none is known.
 */
fun desktopHostName(): String {
    System.getenv("COMPUTERNAME")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    System.getenv("HOSTNAME")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val etc = File("/etc/hostname")
    if (etc.isFile) {
        runCatching { etc.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    return runCatching { InetAddress.getLocalHost().hostName.orEmpty().trim() }.getOrDefault("")
}

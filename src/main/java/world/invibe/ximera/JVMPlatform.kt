package world.invibe.ximera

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

package world.invibe.ximera.shared.net.tun

import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Load the bundled wintun.dll for the current architecture. The DLL is extracted
 * from the JAR classpath into %TEMP%/ximera-wintun/<arch>, rewritten whenever the file
 * there does not match the bundled copy, and loaded through JNA.
 *
 * Off Windows, wintun.dll, iphlpapi and the kernel32 wait on the read event cannot load; there the
 * stand-ins in stubs.wintun take their place (a Linux TUN device behind the same calls).
 */
object WintunLoader {
    /**
     * Only 64-bit x86 and ARM map to a resource folder, e.g. "aarch64" gives "windows-arm64";
     * anything else fails before extraction.
     */
    fun nativeArch(): String = when (val arch = System.getProperty("os.arch").lowercase()) {
        "amd64", "x86_64" -> "windows-amd64"
        "arm64", "aarch64" -> "windows-arm64"
        else -> error("Unsupported Windows arch: $arch")
    }

    /** Locate or extract wintun.dll for this arch, then load it via JNA. */
    fun loadLibrary(): WintunLibrary {
        if (!WindowsElevation.isWindows()) return stubs.wintun.LinuxTunWintun
        val arch = nativeArch()
        val resource = "/native/$arch/wintun.dll"
        val tmpDir = File(System.getProperty("java.io.tmpdir"), "ximera-wintun")
        val dll = File(tmpDir, "$arch/wintun.dll")
        val stream: InputStream = WintunLoader::class.java.getResourceAsStream(resource)
            ?: error("wintun.dll missing from resources ($resource)")
        val bundled = stream.use { input -> input.readBytes() }
        // A missing file, or one whose bytes differ from the bundled copy, is rewritten.
        if (!dll.isFile || !dll.readBytes().contentEquals(bundled)) {
            dll.parentFile.mkdirs()
            FileOutputStream(dll).use { output -> output.write(bundled) }
            // The file is read back so loading only proceeds when its bytes match exactly.
            if (!dll.readBytes().contentEquals(bundled)) {
                error("wintun.dll at ${dll.absolutePath} does not match the bundled copy")
            }
        }
        // Loading by absolute path uses the file just checked.
        return Native.load(dll.absolutePath, WintunLibrary::class.java, W32APIOptions.UNICODE_OPTIONS)
    }

    /** Load iphlpapi via JNA. */
    internal fun iphlpapi(): IphlpapiLibrary =
        if (WindowsElevation.isWindows()) {
            Native.load("iphlpapi", IphlpapiLibrary::class.java, W32APIOptions.DEFAULT_OPTIONS)
        } else {
            stubs.wintun.LinuxIphlpapi
        }

    /** Last Win32 error code, used in failure messages. */
    fun lastError(): Int =
        if (WindowsElevation.isWindows()) Kernel32.INSTANCE.GetLastError() else Native.getLastError()

    /**
     * Waits up to [timeoutMs] for the session's read event ([WintunLibrary.WintunGetReadWaitEvent]);
     * returns what WaitForSingleObject returns.
     */
    fun waitForReadEvent(event: WinNT.HANDLE, timeoutMs: Int): Int =
        if (WindowsElevation.isWindows()) {
            Kernel32.INSTANCE.WaitForSingleObject(event, timeoutMs)
        } else {
            stubs.wintun.LinuxTunWintun.waitForReadEvent(event, timeoutMs)
        }

    /**
     * 0x400000 = 4,194,304 bytes.
     */
    const val RING_CAPACITY: Int = 0x400000 // 4 MB
    /**
     * obtainAdapter opens an adapter with this name before creating one, so an existing one is
     * reused.
     */
    const val ADAPTER_NAME: String = "Ximera"
    const val TUNNEL_TYPE: String = "Ximera"
}

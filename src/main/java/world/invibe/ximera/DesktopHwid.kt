package world.invibe.ximera

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Computes a stable desktop device fingerprint.
 *
 * Reads the OS-recognized machine identifier over the JVM:
 * - Windows: HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid
 * - macOS: IOPlatformUUID via ioreg
 * - Linux: /etc/machine-id or /var/lib/dbus/machine-id
 *
 * Only a salted SHA-256 digest is returned, never the raw identifiers.
 * When the OS identifier is unavailable, a fallback
 * (host/user/os/arch/first stable MAC/install id) is used instead.
 *
 * Parsing and formatting live in pure helpers
 * ([parseWindowsRegMachineGuid], [parseMacIoPlatformUuid], [parseLinuxMachineId],
 * [hashMaterial]).
 */
object DesktopHwid {
    /** Salt mixed into the SHA-256 digest. */
    private const val SALT = "ximera-hwid"

    /**
     * Preference key used to persist a random install identifier that is
     * part of the fallback material. Generated once and reused afterwards.
     */
    private const val FALLBACK_PREF = "desktop_hwid_install_id"

    private const val HEX = "0123456789abcdef"

    /** Cached at first access; the OS read and digest are stable per process. */
    private val cached: String by lazy { computeLive() }

    /** Stable machine fingerprint. */
    fun get(): String = cached

    /**
     * Computes the desktop fingerprint from an optional OS-recognized machine
     * identifier, falling back to [fallbackMaterial] when it is unusable.
     *
     * @param machineId Optional machine identifier (e.g. MachineGuid)
     * @param fallbackMaterial OS properties and network material
     *                         used to generate the fallback signature.
     */
    internal fun compute(machineId: String?, fallbackMaterial: String): String {
        // A null id, or one that normalizeMachineId rejects, sends the result to the fallback
        // material.
        val id = machineId?.let { normalizeMachineId(it) }
        // The "machine:" and "fallback:" prefixes keep the two sources apart, so fallback text
        // that equals a machine id still hashes differently.
        val material = if (!id.isNullOrBlank()) {
            "machine:$id"
        } else {
            "fallback:$fallbackMaterial"
        }
        return hashMaterial(material)
    }

    /** One-shot read + hash (no cache) — used by [cached]. */
    private fun computeLive(): String = compute(readOsMachineId(), fallbackMaterial())

    /** Raw OS machine identifier for the current host, or null when unreadable. */
    private fun readOsMachineId(): String? {
        // Any OS name without "win" or "mac" takes the Linux file path.
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        return when {
            os.contains("win") -> readWindowsMachineGuid()
            os.contains("mac") -> parseMacIoPlatformUuid(
                runCommand(arrayOf("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")).orEmpty(),
            )
            else -> readLinuxMachineId()
        }
    }

    /** Read Windows MachineGuid via `reg` queries. Tries 64-bit view, then default view. */
    private fun readWindowsMachineGuid(): String? {
        val key = "HKLM\\SOFTWARE\\Microsoft\\Cryptography"
        val reg = windowsRegExe()
        runCommand(arrayOf(reg, "query", key, "/v", "MachineGuid", "/reg:64")).orEmpty()
            .let { parseWindowsRegMachineGuid(it)?.let { id -> return id } }
        return parseWindowsRegMachineGuid(
            runCommand(arrayOf(reg, "query", key, "/v", "MachineGuid")).orEmpty(),
        )
    }

    /** Absolute path to `reg.exe` under `%SystemRoot%\System32`. */
    private fun windowsRegExe(): String {
        val root = System.getenv("SystemRoot")
            ?: System.getenv("WINDIR")
            ?: "C:\\Windows"
        return File(root, "System32\\reg.exe").absolutePath
    }

    /** Standard Linux vendor machine id locations. */
    private fun readLinuxMachineId(): String? =
        listOf(File("/etc/machine-id"), File("/var/lib/dbus/machine-id"))
            .firstNotNullOfOrNull { f ->
                if (!f.isFile) {
                    return@firstNotNullOfOrNull null
                }
                try {
                    // A read error yields null, so the next location is tried.
                    parseLinuxMachineId(f.readText())
                } catch (_: Exception) {
                    null
                }
            }

    /**
     * Material used when stable vendor material is unavailable. Salted and
     * hashed in [compute].
     *
     * Includes OS-provided host/user/os/arch/network attributes and a
     * random install-specific ID.
     */
    private fun fallbackMaterial(): String {
        val host = try {
            InetAddress.getLocalHost().hostName.orEmpty()
        } catch (_: Exception) {
            ""
        }
        val computer = System.getenv("COMPUTERNAME")
            ?: System.getenv("HOSTNAME")
            ?: ""
        val user = System.getProperty("user.name").orEmpty()
        val os = System.getProperty("os.name").orEmpty()
        val arch = System.getProperty("os.arch").orEmpty()
        // Field order and the "|" separator feed the hash. Changing either changes every fallback
        // fingerprint. Empty fields still add their separators.
        return listOf(
            host,
            computer,
            user,
            os,
            arch,
            firstStableMac(),
            persistentInstallId(),
        ).joinToString("|")
    }

    /**
     * Random per-install value included in the fallback material. Generated
     * once and persisted, then reused on later calls.
     */
    private fun persistentInstallId(): String {
        val settings = getSettingsManager()
        val existing = settings.getString(FALLBACK_PREF, "")
        // A blank stored value counts as absent and is replaced with a new UUID.
        if (existing.isNotBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        settings.setString(FALLBACK_PREF, fresh)
        return fresh
    }

    /** First non-loopback, non-virtual, non-ignored interface MAC as lowercase hex. */
    private fun firstStableMac(): String {
        return try {
            // Interfaces are taken in the order the OS lists them, and a null enumeration counts
            // as none.
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .asSequence()
                .filter { isUsable(it) }
                .filter { nameAllowed(it) }
                .mapNotNull { macOf(it) }
                .firstOrNull()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Runs [command] with a hard timeout so a missing or hung binary can't stall
     * the caller. Stdout and stderr are merged. Returns null on any failure or
     * timeout. The process is forcibly destroyed on timeout.
     */
    private fun runCommand(command: Array<String>, timeoutMs: Long = 3000): String? {
        return try {
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            val out = StringBuilder()
            // Stdout is drained on its own thread while waitFor runs, so a process that fills the
            // pipe cannot block until the timeout.
            val reader = Thread {
                try {
                    process.inputStream.bufferedReader().use { out.append(it.readText()) }
                } catch (_: Exception) {
                    // ignore
                }
            }
            // Daemon, so a reader stuck on a hung stream does not keep the JVM alive.
            reader.isDaemon = true
            reader.start()
            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                reader.join(500)
                return null
            }
            // readText appends all at once, so if the reader has not finished within 1s the result
            // is an empty string.
            reader.join(1000)
            out.toString()
        } catch (_: Exception) {
            null
        }
    }

    private fun isUsable(iface: NetworkInterface): Boolean =
        !iface.isLoopback && !iface.isVirtual && iface.hardwareAddress != null

    /**
     * Filters out interface names or display names associated with known virtualized or tunneled networks
     * (Docker, WSL, VMware, VPNs).
     */
    private fun nameAllowed(iface: NetworkInterface): Boolean {
        val name = iface.name.lowercase(Locale.ROOT)
        val display = iface.displayName.orEmpty().lowercase(Locale.ROOT)
        // Matching is by substring on either name, so "wg" or "tap" also excludes any name that
        // contains them.
        val ignore = listOf(
            "tun", "tap", "vpn", "docker", "veth", "wsl", "hyper",
            "bluetooth", "virtual", "vmware", "vbox", "hamachi",
            "zerotier", "tailscale", "wg",
        )
        return ignore.none { name.contains(it) || display.contains(it) }
    }

    /**
     * Formats the raw MAC bytes as lowercase hex pairs separated by colons;
     * null when missing, empty or all zero.
     */
    private fun macOf(iface: NetworkInterface): String? {
        val mac = iface.hardwareAddress ?: return null
        if (mac.isEmpty()) return null
        if (mac.all { it == 0.toByte() }) return null

        // For example, bytes 0x0A and 0xFF become "0a:ff".
        return mac.joinToString(":") { b ->
            val v = b.toInt() and 0xFF
            "${HEX[v ushr 4]}${HEX[v and 0x0F]}"
        }
    }

    /** Normalise and reject vendor ids that commonly mean "unset". */
    internal fun normalizeMachineId(raw: String): String? {
        // NUL characters are removed before the length and zero checks.
        val s = raw.trim().lowercase(Locale.ROOT).replace("\u0000", "")
        if (s.length < 8) return null
        val nonDash = s.replace("-", "").replace(" ", "")
        if (nonDash.isEmpty()) return null
        // All-zero ids such as 00000000-0000-0000-0000-000000000000 are rejected.
        if (nonDash.all { it == '0' }) return null
        if (nonDash == "unknown") return null
        return s
    }

    /** Parse `reg query ... /v MachineGuid` output into a normalized GUID string. */
    internal fun parseWindowsRegMachineGuid(output: String): String? {
        // Case-insensitive. Any REG_ value type is accepted if the data is an 8-4-4-4-12 hex GUID.
        val re = Regex(
            """(?i)MachineGuid\s+REG_\w+\s+([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})""",
        )
        val m = re.find(output)
        return m?.groupValues?.get(1)?.let { normalizeMachineId(it) }
    }

    /**
     * Parse `ioreg -rd1 -c IOPlatformExpertDevice` for IOPlatformUUID.
     */
    internal fun parseMacIoPlatformUuid(output: String): String? {
        // Exactly 36 hex-or-dash characters, the length of a dashed UUID.
        val re = Regex(""""IOPlatformUUID"\s*=\s*"([0-9A-Fa-f-]{36})"""")
        val m = re.find(output)
        return m?.groupValues?.get(1)?.let { normalizeMachineId(it) }
    }

    /** Accept first non-blank machine-id line, or null if it looks malformed. */
    internal fun parseLinuxMachineId(content: String): String? {
        val line = content.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return null
        val compact = line.lowercase(Locale.ROOT)
        // Anything under 16 characters is rejected. A usual machine-id is 32 hex characters.
        if (compact.length < 16) return null
        // Only lowercase hex digits are accepted.
        val looksHex = compact.all { it in '0'..'9' || (it in 'a'..'f') }
        if (!looksHex) return null
        return normalizeMachineId(compact)
    }

    /**
     * Salts, passes [material] through SHA-256, and formats the resulting digest as a 64-character lowercase hex string
     * prefixed with `PC_`.
     */
    internal fun hashMaterial(material: String): String {
        // The digest input is "ximera-hwid|" plus the material, for example
        // "ximera-hwid|machine:<id>". The result is always 67 characters: "PC_" plus 64 hex
        // digits.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$SALT|$material".toByteArray(Charsets.UTF_8))
        val hex = buildString(digest.size * 2) {
            for (b in digest) {
                // The mask turns the signed byte into 0..255, for example -1 becomes 255, written
                // "ff".
                val v = b.toInt() and 0xFF
                append(HEX[v ushr 4])
                append(HEX[v and 0x0F])
            }
        }
        return "PC_$hex"
    }
}

/*
 * Extracts a target path from the raw bytes of a Windows shell link file. parseTargetPath checks
 * the 76-byte header and reads the flags at offset 20. It then walks one little-endian buffer
 * forward: it skips the ID list, reads a local path from the LinkInfo section, skips the counted
 * string sections, and scans the trailing blocks for an environment-variable path block. Each step
 * leaves the position where the next one starts, so their order matters. Of the two trimmed
 * candidates, one ending in .exe is preferred; expandEnvVars separately substitutes %NAME%
 * placeholders.
 */
package world.invibe.ximera

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

internal object WindowsShellLink {
    private const val HEADER_SIZE = 76
    private const val HAS_LINK_TARGET_ID_LIST = 0x00000001
    private const val HAS_LINK_INFO = 0x00000002
    private const val HAS_NAME = 0x00000004
    private const val HAS_RELATIVE_PATH = 0x00000008
    private const val HAS_WORKING_DIR = 0x00000010
    private const val HAS_ARGUMENTS = 0x00000020
    private const val HAS_ICON_LOCATION = 0x00000040
    private const val IS_UNICODE = 0x00000080
    private const val VOLUME_ID_AND_LOCAL_BASE_PATH = 0x00000001
    private const val ENV_BLOCK_SIGNATURE = -0x5FFF_FFFF
    private const val ENV_BLOCK_SIZE = 0x314

    /**
     * Returns null when the input is shorter than 76 bytes or its first int is not 76, and also
     * when no section yields a non-blank path.
     */
    fun parseTargetPath(bytes: ByteArray): String? {
        if (bytes.size < HEADER_SIZE) return null

        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val headerSize = buf.int
        if (headerSize != HEADER_SIZE) return null

        // The bytes between the header size field and offset 20 are not needed, so the position
        // jumps straight to the flags.
        buf.position(20)
        val flags = buf.int
        buf.position(HEADER_SIZE)

        if (flags and HAS_LINK_TARGET_ID_LIST != 0) {
            if (buf.remaining() < 2) return null
            // The size is read as unsigned 16 bits, so a stored 0xFFFF means 65535 bytes rather
            // than -1.
            val idListSize = buf.short.toInt() and 0xffff
            if (buf.remaining() < idListSize) return null
            buf.position(buf.position() + idListSize)
        }

        val localPath = if (flags and HAS_LINK_INFO != 0) readLinkInfoLocalPath(buf) else null
        // This must run even though the strings are discarded, because the extra blocks read next
        // begin only after them.
        skipStringData(buf, flags)
        val envPath = readEnvironmentPath(buf)

        return firstUsefulPath(localPath, envPath)
    }

    /**
     * Expands Windows-style environment variable placeholders such as `%USERPROFILE%` to the current environment.
     */
    internal fun expandEnvVars(path: String): String {
        val regex = Regex("%([^%]+)%")
        return regex.replace(path) { match ->
            val name = match.groupValues[1]
            // An unset variable keeps its original text, so "%NOPE%\a" is returned unchanged.
            System.getenv(name) ?: match.value
        }
    }

    private fun firstUsefulPath(local: String?, env: String?): String? {
        val candidates = listOfNotNull(local?.trim()?.takeIf { it.isNotEmpty() }, env?.trim()?.takeIf { it.isNotEmpty() })
        // For example, local "C:\doc.txt" and env "C:\app.exe" returns the env path, while two
        // non-.exe candidates return the local one.
        return candidates.firstOrNull { it.endsWith(".exe", ignoreCase = true) } ?: candidates.firstOrNull()
    }

    private fun readLinkInfoLocalPath(buf: ByteBuffer): String? {
        if (buf.remaining() < 8) return null

        val start = buf.position()
        val infoSize = buf.int
        val headerSize = buf.int
        // Restoring the start position lets the later steps read from the section start when the
        // sizes are implausible.
        if (infoSize < 28 || headerSize < 28 || start + infoSize > buf.limit()) {
            buf.position(start)
            return null
        }

        val infoFlags = buf.int
        buf.int
        val localBasePathOffset = buf.int
        buf.int
        buf.int
        // The Unicode offset field is read only when the header is at least 36 bytes; otherwise it
        // stays 0 and the ANSI path is used.
        val unicodeOffset = if (headerSize >= 36 && buf.remaining() >= 4) buf.int else 0

        // Prefer the Unicode path; fall back to the ANSI one when it is missing or blank
        var path: String? = null
        if (infoFlags and VOLUME_ID_AND_LOCAL_BASE_PATH != 0) {
            // Offsets are relative to the section start, and values below headerSize would point
            // inside the header, so those are ignored.
            if (unicodeOffset >= headerSize) path = readUtf16z(buf, start + unicodeOffset)
            if (path.isNullOrBlank() && localBasePathOffset >= headerSize) path = readAnsiZ(buf, start + localBasePathOffset)
        }

        // The buffer always moves to the section end, whichever path was read, so the string data
        // that follows lines up.
        buf.position(start + infoSize)
        return path
    }

    private fun skipStringData(buf: ByteBuffer, flags: Int) {
        val unicode = flags and IS_UNICODE != 0
        val sections = listOf(HAS_NAME, HAS_RELATIVE_PATH, HAS_WORKING_DIR, HAS_ARGUMENTS, HAS_ICON_LOCATION)
        sections.forEach { bit ->
            if (flags and bit == 0) return@forEach
            // If too few bytes remain for a count, skipping stops with the position unchanged.
            if (buf.remaining() < 2) return
            val count = buf.short.toInt() and 0xffff
            // The count is in characters, so 10 Unicode characters take 20 bytes.
            val nbytes = if (unicode) count * 2 else count
            if (buf.remaining() < nbytes) {
                // For a truncated section, moving to the limit stops readEnvironmentPath from
                // reading partial data.
                buf.position(buf.limit())
                return
            }
            buf.position(buf.position() + nbytes)
        }
    }

    private fun readEnvironmentPath(buf: ByteBuffer): String? {
        while (buf.remaining() >= 8) {
            val blockStart = buf.position()
            val size = buf.int
            val signature = buf.int
            // A block smaller than its own 8-byte header, or one extending past the buffer, ends
            // the scan with null.
            if (size < 8 || blockStart + size > buf.limit()) return null
            if (size == 0) return null
            if (signature == ENV_BLOCK_SIGNATURE && size >= ENV_BLOCK_SIZE) {
                // The data holds 260 ANSI bytes followed by 260 UTF-16 characters, both starting
                // right after the 8-byte block header.
                val ansi = readFixedAnsi(buf, blockStart + 8, 260)
                val unicode = readFixedUtf16(buf, blockStart + 8 + 260, 260)
                buf.position(blockStart + size)
                // The Unicode text is preferred, then the ANSI text, and the result is null if
                // both are blank.
                return unicode.ifBlank { ansi }.ifBlank { null }
            }
            buf.position(blockStart + size)
        }
        return null
    }

    private fun readAnsiZ(buf: ByteBuffer, at: Int): String? {
        if (at < 0 || at >= buf.limit()) return null
        // The string runs from at to the first zero byte, or to the buffer end if there is none.
        val bytes = ByteArray(buf.limit() - at)
        val dup = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        dup.position(at)
        dup.get(bytes)
        val end = bytes.indexOf(0).let { if (it >= 0) it else bytes.size }
        return bytes.copyOf(end).toString(Charset.forName("ISO-8859-1")).ifBlank { null }
    }

    private fun readUtf16z(buf: ByteBuffer, at: Int): String? {
        // At least two bytes must exist at at for one UTF-16 unit.
        if (at < 0 || at + 1 >= buf.limit()) return null
        val dup = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        dup.position(at)
        val sb = StringBuilder()
        while (dup.remaining() >= 2) {
            val c = dup.short.toInt() and 0xffff
            if (c == 0) break
            sb.append(c.toChar())
        }
        return sb.toString().ifBlank { null }
    }

    private fun readFixedAnsi(buf: ByteBuffer, at: Int, maxChars: Int): String {
        if (at < 0 || at >= buf.limit()) return ""
        // The read is clipped to the buffer, so 100 bytes left with maxChars 260 reads 100 bytes.
        val n = minOf(maxChars, buf.limit() - at)
        val bytes = ByteArray(n)
        val dup = buf.duplicate()
        dup.position(at)
        dup.get(bytes)
        val end = bytes.indexOf(0).let { if (it >= 0) it else bytes.size }
        return String(bytes, 0, end, Charset.forName("ISO-8859-1")).trim()
    }

    private fun readFixedUtf16(buf: ByteBuffer, at: Int, maxChars: Int): String {
        if (at < 0 || at + 1 >= buf.limit()) return ""
        val dup = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        dup.position(at)
        val sb = StringBuilder()
        // Reading stops at a zero unit, after maxChars units, or when fewer than two bytes remain.
        repeat(maxChars) {
            if (dup.remaining() < 2) return sb.toString().trim()
            val c = dup.short.toInt() and 0xffff
            if (c == 0) return sb.toString().trim()
            sb.append(c.toChar())
        }
        return sb.toString().trim()
    }
}

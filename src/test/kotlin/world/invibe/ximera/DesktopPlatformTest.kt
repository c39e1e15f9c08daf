/*
 * Exercises desktop helpers directly, with no window or network: which launch flag wins, the
 * parameters of an elevated relaunch, how a window drag is clamped, reading a target path from
 * shell-link bytes, the hardware id, and resolving a manually excluded app. Each test calls one
 * function and compares its result with a value fixed in the test.
 */
package world.invibe.ximera

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import world.invibe.ximera.shared.net.tun.WindowsBackgroundService
import world.invibe.ximera.shared.net.tun.WindowsBackgroundService.LaunchAction
import world.invibe.ximera.shared.net.tun.WindowsElevation

class DesktopPlatformTest {
    @Test
    fun installAndUninstallFlagsOutrankTheBackgroundFlag() {
        val svc = WindowsBackgroundService
        // Install wins over the background flag even when the background flag comes first in the
        // list.
        assertEquals(LaunchAction.Install, svc.parseLaunchAction(listOf(svc.FLAG_BACKGROUND, svc.FLAG_INSTALL)))
        // Uninstall in turn wins over install.
        assertEquals(LaunchAction.Uninstall, svc.parseLaunchAction(listOf(svc.FLAG_INSTALL, svc.FLAG_UNINSTALL)))
    }

    @Test
    fun elevatedRelaunchOfAJarRunsTheJarAgain() {
        // The jar run goes back in front as `-jar Ximera.jar`, then the original arguments, then
        // the flag that extraElevationFlags adds.
        val spec = WindowsElevation.buildRelaunchSpec(
            "java.exe", "", "Ximera.jar", "Ximera.jar --ximera-background", emptyList(),
            WindowsElevation.extraElevationFlags(arrayOf("--ximera-background")), ".",
        )!!
        assertEquals("-jar Ximera.jar --ximera-background --ximera-elevated", spec.parameters)
    }

    @Test
    fun dragLimitsMoveOnlyTheDraggedEdges() {
        // Traced from the expected results: a width of 800 (100 to 900) comes down to 680, so left
        // becomes 900 - 680 = 220; a height of 300 goes up to 600, so bottom becomes 0 + 600.
        val c = WindowSizeClamp
        // Left edge dragged too wide: left moves in, right stays; too short: bottom moves down.
        assertContentEquals(
            intArrayOf(220, 0, 900, 600),
            c.clampRect(100, 0, 900, 300, c.WMSZ_BOTTOMLEFT, 470, 680, 600),
        )
        // Dragging from the top-right, a width of 300 grows to 470, so right moves to 470, and a
        // height of 300 grows to 600, so top moves to 400 - 600 = -200.
        assertContentEquals(
            intArrayOf(0, -200, 470, 400),
            c.clampRect(0, 100, 300, 400, c.WMSZ_TOPRIGHT, 470, 680, 600),
        )
    }

    @Test
    fun shellLinkGivesTheLocalBasePath() {
        val path = "C:\\Apps\\Tool.exe"
        val lnk = ByteArrayOutputStream()
        // Each Int is written as four little-endian bytes, the byte order the link format uses.
        fun le(vararg ints: Int) = ints.forEach {
            lnk.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(it).array())
        }
        // 76-byte header, flags (offset 20) = HasLinkInfo.
        le(76, 0, 0, 0, 0, 0x2); repeat(76 - 24) { lnk.write(0) }
        // LinkInfo: size, header size 28, VolumeIDAndLocalBasePath, local base path at 28.
        le(28 + path.length + 1, 28, 0x1, 0, 28, 0, 0)
        lnk.write(path.toByteArray(Charsets.ISO_8859_1)); lnk.write(0)
        assertEquals(path, WindowsShellLink.parseTargetPath(lnk.toByteArray()))
        // Forty bytes are fewer than the 76-byte header, so no path is returned.
        assertNull(WindowsShellLink.parseTargetPath(ByteArray(40)))
    }

    @Test
    fun hwidIsStableAndUnsetMachineIdsFallBack() {
        val id = DesktopHwid.get()
        // The id is `PC_` followed by 64 lowercase hex digits, and it is the same on a second
        // call.
        assertTrue(Regex("^PC_[0-9a-f]{64}$").matches(id), id)
        assertEquals(id, DesktopHwid.get())
        // An all-zero machine id gives the same hash as no machine id for the same fallback
        // string.
        assertEquals(
            DesktopHwid.compute(null, "host|user"),
            DesktopHwid.compute("00000000-0000-0000-0000-000000000000", "host|user"),
        )
    }

    @Test
    fun manualExcludeTakesAnExistingFileOnly() {
        val file = kotlin.io.path.createTempFile("tool", ".bin").toFile().apply { deleteOnExit() }
        // Surrounding spaces and quotes are stripped, and the canonical path of the file comes
        // back.
        assertEquals(file.canonicalPath, resolveManualExcludedApp("  \"${file.path}\" "))
        // A directory or a blank entry resolves to null.
        assertNull(resolveManualExcludedApp(file.parent))
        assertNull(resolveManualExcludedApp(" "))
    }
}

package world.invibe.ximera.shared.net.tun

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsRoutePlannerTest {
    @Test
    fun findsTheInterfaceIndexInTheInterfaceListing() {
        // Here runCmd goes to the netsh stand-in, which lists this machine's interfaces.
        val out = WindowsTunEngine.runCmd(listOf("netsh", "interface", "ipv4", "show", "interfaces")).second
        val lo = File("/sys/class/net/lo/ifindex").readText().trim().toInt()
        assertEquals(lo, WindowsRoutePlanner.parseInterfaceIndex(out, "lo"))
    }
}

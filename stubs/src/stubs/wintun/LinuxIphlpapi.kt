/*
 * Stand-in for iphlpapi.dll (GetBestInterface, ConvertInterfaceLuidToIndex) where it cannot load
 * (not Windows); WintunLoader.iphlpapi() hands it to WindowsTunSession. The best interface comes
 * from the kernel's route lookup (`ip -4 route get`), and a LUID is the interface index, as
 * LinuxTunWintun.WintunGetAdapterLUID gives it.
 */
package stubs.wintun

import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import stubs.windows.WindowsCommands
import world.invibe.ximera.shared.net.tun.IphlpapiLibrary

internal object LinuxIphlpapi : IphlpapiLibrary {
    private const val NO_ERROR = 0
    private const val ERROR_INVALID_PARAMETER = 87
    private const val ERROR_NOT_FOUND = 1168

    override fun ConvertInterfaceLuidToIndex(interfaceLuid: LongByReference, index: IntByReference): Int {
        val idx = interfaceLuid.value.toInt()
        if (idx <= 0) return ERROR_INVALID_PARAMETER
        index.value = idx
        return NO_ERROR
    }

    /** [destAddr] is an IN_ADDR: the first octet in the lowest byte. */
    override fun GetBestInterface(destAddr: Int, bestIfIndex: IntByReference): Int {
        val ip = (0..3).joinToString(".") { ((destAddr ushr (8 * it)) and 0xFF).toString() }
        val (code, out) = WindowsCommands.ip(5, "-4", "route", "get", ip)
        if (code != 0) return ERROR_NOT_FOUND
        val dev = Regex("\\bdev\\s+(\\S+)").find(out)?.groupValues?.get(1) ?: return ERROR_NOT_FOUND
        bestIfIndex.value = WindowsCommands.indexOfName(dev) ?: return ERROR_NOT_FOUND
        return NO_ERROR
    }
}

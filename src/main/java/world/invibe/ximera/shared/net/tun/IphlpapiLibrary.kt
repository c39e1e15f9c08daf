/*
 * A JNA stdcall binding to two Windows IP Helper functions, each writing its result through the
 * by-reference argument and returning a status code.
 */
package world.invibe.ximera.shared.net.tun

import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.StdCallLibrary

/** Minimal IP Helper binding. */
internal interface IphlpapiLibrary : StdCallLibrary {
    fun ConvertInterfaceLuidToIndex(
        interfaceLuid: LongByReference,
        index: IntByReference,
    ): Int

    fun GetBestInterface(destAddr: Int, bestIfIndex: IntByReference): Int
}

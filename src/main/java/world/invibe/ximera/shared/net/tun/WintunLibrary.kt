/*
 * Binds wintun.dll functions through JNA with the stdcall convention, letting callers open or
 * create an adapter, run a session on it, and receive or send packets through that session.
 */
package world.invibe.ximera.shared.net.tun

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.StdCallLibrary

/** JNA wrapper over the wintun.dll C surface (StdCall). */
interface WintunLibrary : StdCallLibrary {
    /**
     * A null result means failure; WintunAdapterHolder tries WintunOpenAdapter by name first and
     * creates only when that returns null.
     */
    fun WintunCreateAdapter(name: WString, tunnelType: WString, requestedGuid: Pointer?): Pointer?
    fun WintunOpenAdapter(name: WString): Pointer?
    fun WintunCloseAdapter(adapter: Pointer?)
    fun WintunGetAdapterLUID(adapter: Pointer, luid: LongByReference)

    fun WintunStartSession(adapter: Pointer, capacity: Int): Pointer?
    fun WintunEndSession(session: Pointer?)
    fun WintunGetReadWaitEvent(session: Pointer): WinNT.HANDLE

    fun WintunReceivePacket(session: Pointer, packetSize: IntByReference): Pointer?
    fun WintunReleaseReceivePacket(session: Pointer, packet: Pointer)
    fun WintunAllocateSendPacket(session: Pointer, packetSize: Int): Pointer?
    fun WintunSendPacket(session: Pointer, packet: Pointer)
}

/*
 * Stand-in for wintun.dll, and for the kernel32 WaitForSingleObject on its read event, where the
 * DLL cannot load (not Windows). WintunLoader hands this object to the project's unchanged
 * WintunLibrary calls: the adapter is a Linux TUN device (/dev/net/tun, TUNSETIFF with
 * IFF_TUN | IFF_NO_PI) of the same name, a session is that device's descriptor, receive and send
 * are non-blocking read and write of whole IP packets, and the read-event wait is poll().
 *
 * A device is only made inside a network namespace made for the run (see
 * stubs.windows.WindowsCommands.insideRunNamespace); elsewhere creating the adapter fails.
 */
package stubs.wintun

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import stubs.windows.WindowsCommands
import world.invibe.ximera.shared.net.tun.WintunLibrary
import java.util.concurrent.ConcurrentHashMap

object LinuxTunWintun : WintunLibrary {
    internal interface LibC : Library {
        fun open(path: String, flags: Int): Int
        fun ioctl(fd: Int, request: NativeLong, arg: Pointer): Int
        fun read(fd: Int, buf: Pointer, count: NativeLong): NativeLong
        fun write(fd: Int, buf: Pointer, count: NativeLong): NativeLong
        fun poll(fds: Pointer, nfds: NativeLong, timeout: Int): Int
        fun close(fd: Int): Int
    }

    private val libc: LibC by lazy { Native.load("c", LibC::class.java) }

    private const val O_RDWR = 2
    private const val O_NONBLOCK = 0x800
    private const val O_CLOEXEC = 0x80000
    private const val TUNSETIFF = 0x400454caL
    private const val IFF_TUN = 0x0001
    private const val IFF_NO_PI = 0x1000
    private const val IFNAMSIZ = 16
    private const val EAGAIN = 11
    private const val POLLIN: Short = 1
    private const val MAX_PACKET = 65535

    /** WaitForSingleObject results. */
    private const val WAIT_OBJECT_0 = 0
    private const val WAIT_TIMEOUT = 0x102

    private class Adapter(val name: String, val fd: Int, val token: Memory)

    private class Session(val adapter: Adapter, val token: Memory) {
        @Volatile var ended = false
        val readBuf = Memory(MAX_PACKET.toLong())
    }

    private val adapters = ConcurrentHashMap<Long, Adapter>()
    private val sessions = ConcurrentHashMap<Long, Session>()

    private fun id(p: Pointer?): Long = Pointer.nativeValue(p)

    override fun WintunCreateAdapter(name: WString, tunnelType: WString, requestedGuid: Pointer?): Pointer? {
        check(WindowsCommands.insideRunNamespace()) {
            "TUN stand-in: no device outside a network namespace made for the run"
        }
        val ifName = name.toString().take(IFNAMSIZ - 1)
        val fd = libc.open("/dev/net/tun", O_RDWR or O_NONBLOCK or O_CLOEXEC)
        if (fd < 0) return null
        val ifr = Memory(40).apply { clear() }
        ifr.write(0, ifName.toByteArray(Charsets.US_ASCII), 0, ifName.length)
        ifr.setShort(IFNAMSIZ.toLong(), (IFF_TUN or IFF_NO_PI).toShort())
        if (libc.ioctl(fd, NativeLong(TUNSETIFF), ifr) < 0) {
            libc.close(fd)
            return null
        }
        val adapter = Adapter(ifName, fd, Memory(1))
        adapters[id(adapter.token)] = adapter
        return adapter.token
    }

    /** Only a device this process made is found, as a non-persistent TUN ends with its process. */
    override fun WintunOpenAdapter(name: WString): Pointer? =
        adapters.values.firstOrNull { it.name == name.toString().take(IFNAMSIZ - 1) }?.token

    override fun WintunCloseAdapter(adapter: Pointer?) {
        val a = adapters.remove(id(adapter)) ?: return
        sessions.values.filter { it.adapter === a }.forEach { WintunEndSession(it.token) }
        // Closing the last descriptor removes the device.
        libc.close(a.fd)
    }

    /** The LUID here is the kernel interface index (see [LinuxIphlpapi.ConvertInterfaceLuidToIndex]). */
    override fun WintunGetAdapterLUID(adapter: Pointer, luid: LongByReference) {
        val a = adapters[id(adapter)] ?: return
        luid.value = (WindowsCommands.indexOfName(a.name) ?: 0).toLong()
    }

    override fun WintunStartSession(adapter: Pointer, capacity: Int): Pointer? {
        val a = adapters[id(adapter)] ?: return null
        val session = Session(a, Memory(1))
        sessions[id(session.token)] = session
        return session.token
    }

    override fun WintunEndSession(session: Pointer?) {
        sessions.remove(id(session))?.ended = true
    }

    override fun WintunGetReadWaitEvent(session: Pointer): WinNT.HANDLE = WinNT.HANDLE(session)

    /**
     * The returned packet lives in the session's read buffer until the next receive, so it must be
     * copied before then, as with Wintun's ring.
     */
    override fun WintunReceivePacket(session: Pointer, packetSize: IntByReference): Pointer? {
        val s = sessions[id(session)] ?: return null
        val n = libc.read(s.adapter.fd, s.readBuf, NativeLong(MAX_PACKET.toLong())).toInt()
        if (n <= 0) {
            val errno = Native.getLastError()
            if (n == 0 || errno == EAGAIN || s.ended) return null
            error("TUN read failed, errno=$errno")
        }
        packetSize.value = n
        return s.readBuf.share(0, n.toLong())
    }

    override fun WintunReleaseReceivePacket(session: Pointer, packet: Pointer) {
        // The read buffer is reused by the next receive.
    }

    override fun WintunAllocateSendPacket(session: Pointer, packetSize: Int): Pointer? {
        if (sessions[id(session)] == null || packetSize <= 0 || packetSize > MAX_PACKET) return null
        return Memory(packetSize.toLong())
    }

    /** A packet the device cannot take right now is dropped, as a full Wintun ring would drop it. */
    override fun WintunSendPacket(session: Pointer, packet: Pointer) {
        val s = sessions[id(session)] ?: return
        val size = (packet as Memory).size()
        libc.write(s.adapter.fd, packet, NativeLong(size))
    }

    /** Stands in for WaitForSingleObject on a session's read event: poll() for input. */
    fun waitForReadEvent(event: WinNT.HANDLE, timeoutMs: Int): Int {
        val s = sessions[id(event.pointer)]
        if (s == null) {
            Thread.sleep(timeoutMs.toLong())
            return WAIT_TIMEOUT
        }
        val pfd = Memory(8).apply {
            setInt(0, s.adapter.fd)
            setShort(4, POLLIN)
            setShort(6, 0)
        }
        val n = libc.poll(pfd, NativeLong(1), timeoutMs)
        return if (n > 0) WAIT_OBJECT_0 else WAIT_TIMEOUT
    }
}

package world.invibe.ximera.shared.net.tun

import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * Process-wide holder for a single live Wintun adapter + session.
 *
 * All transitions are guarded by one monitor. The wintun library is loaded
 * lazily on first use.
 *
 * `obtainAdapter()` is idempotent: a call after the first acquisition returns
 * the existing handle, marked as not owned.
 *
 * `closeAdapter()` is the only path that calls `WintunCloseAdapter`.
 */
object WintunAdapterHolder {

    /**
     * Guards lib, adapter and session; every public method and both Locked helpers run only while
     * holding it.
     */
    private val lock = Any()
    private var lib: WintunLibrary? = null
    private var adapter: Pointer? = null
    private var session: Pointer? = null

    /** Load the wintun library once and return it. */
    fun library(): WintunLibrary = synchronized(lock) {
        // JVM monitors are reentrant, so calling this from inside obtainAdapter or startSession
        // does not block.
        lib ?: WintunLoader.loadLibrary().also { lib = it }
    }

    /** Open or create the adapter; idempotent until [closeAdapter]. */
    fun obtainAdapter(): WintunAdapterHandle = synchronized(lock) {
        val existing = adapter
        // Not owned because the holder keeps this pointer and only closeAdapter releases it.
        if (existing != null) return WintunAdapterHandle(existing, owned = false)
        val l = library()
        // Open an existing adapter first; create it if it does not exist.
        val opened = l.WintunOpenAdapter(WString(WintunLoader.ADAPTER_NAME))
        val created = opened ?: l.WintunCreateAdapter(
            WString(WintunLoader.ADAPTER_NAME),
            WString(WintunLoader.TUNNEL_TYPE),
            null,
        ) ?: error("WintunCreateAdapter failed, win32=${WintunLoader.lastError()}")
        adapter = created
        // Owned only when this call created the adapter; one found by WintunOpenAdapter is
        // reported as not owned.
        WintunAdapterHandle(created, owned = opened == null)
    }

    /**
     * Start a session on the current adapter, replacing any prior session.
     * Returns the session pointer that callers must pass to every receive
     * / send call.
     */
    fun startSession(): Pointer = synchronized(lock) {
        // The old session is ended first, so if the start below throws, session stays null.
        endSessionLocked()
        val l = library()
        // A session can start without a prior obtainAdapter call; the adapter is opened or created
        // here if needed.
        val ad = adapter ?: obtainAdapterLocked().pointer
        val sess = l.WintunStartSession(ad, WintunLoader.RING_CAPACITY)
            ?: error("WintunStartSession failed, win32=${WintunLoader.lastError()}")
        session = sess
        sess
    }

    /** End the session if any. Safe to call repeatedly. */
    fun endSession() = synchronized(lock) { endSessionLocked() }

    /**
     * Close the adapter after ending any active session. The only
     * path that calls `WintunCloseAdapter`. Safe to call repeatedly.
     */
    fun closeAdapter() = synchronized(lock) {
        endSessionLocked()
        // If the library was never loaded, no adapter or session can exist, so this returns
        // without loading it.
        val l = lib ?: return@synchronized
        val ad = adapter
        if (ad != null) {
            try {
                l.WintunCloseAdapter(ad)
            } catch (_: Exception) {
                // Errors are ignored.
            }
        }
        // Cleared even when the close call threw, so the next obtainAdapter opens or creates it
        // again.
        adapter = null
    }

    private fun obtainAdapterLocked(): WintunAdapterHandle {
        val existing = adapter
        if (existing != null) return WintunAdapterHandle(existing, owned = false)
        val l = library()
        val opened = l.WintunOpenAdapter(WString(WintunLoader.ADAPTER_NAME))
        val created = opened ?: l.WintunCreateAdapter(
            WString(WintunLoader.ADAPTER_NAME),
            WString(WintunLoader.TUNNEL_TYPE),
            null,
        ) ?: error("WintunCreateAdapter failed, win32=${WintunLoader.lastError()}")
        adapter = created
        return WintunAdapterHandle(created, owned = opened == null)
    }

    private fun endSessionLocked() {
        val l = lib ?: return
        val sess = session ?: return
        // Cleared before the native call, so a throw still leaves no session and repeat calls
        // return early.
        session = null
        try {
            l.WintunEndSession(sess)
        } catch (_: Exception) {
            // Errors are ignored.
        }
    }
}

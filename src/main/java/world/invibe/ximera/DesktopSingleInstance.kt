/*
 * Keeps one desktop instance per Windows session with a named mutex, and lets a later launch bring
 * the first one forward through a named auto-reset event. claimOrSignalExisting must run first
 * because it stores the event and mutex handles in this object's fields, which startShowListener
 * and release use later. A launch that cannot get the mutex signals the event, restores the window
 * by its title, and then returns false.
 */
package world.invibe.ximera

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser

import javax.swing.SwingUtilities

object DesktopSingleInstance {
    /**
     * The Local\ prefix places both named kernel objects in the current session's namespace.
     */
    const val MUTEX_NAME = "Local\\XimeraDesktopSingleton"
    const val SHOW_EVENT_NAME = "Local\\XimeraShowWindow"
    const val WINDOW_TITLE = "Ximera"
    /**
     * This is the Win32 error that CreateMutex reports when the named object already exists; a
     * handle to that object is still returned.
     */
    private const val ERROR_ALREADY_EXISTS = 183

    private const val WAIT_OBJECT_0 = 0
    /**
     * An elevated relaunch waits up to 10 s for the earlier instance to release the mutex.
     */
    const val HANDOFF_WAIT_MS = 10_000L
    const val CLAIM_RETRY_MS = 100L

    private var mutexHandle: WinNT.HANDLE? = null
    private var showEventHandle: WinNT.HANDLE? = null

    /** True when this process is elevated or was launched with the elevated flag. */
    fun shouldWaitForHandoff(
        args: Array<String>,
        processElevated: Boolean = false,
    ): Boolean = processElevated || args.any { it == "--ximera-elevated" }

    /**
     * Example: with a deadline of 10_000, a nowMs of 9_950 gives true and 10_000 gives false; if
     * waitForHandoff is false, the result is always false.
     */
    fun shouldRetryMutexClaim(
        waitForHandoff: Boolean,
        nowMs: Long,
        deadlineMs: Long,
    ): Boolean = waitForHandoff && nowMs < deadlineMs

    /**
     * Returns true when this process should go on as the single instance. Returns false when
     * another process holds the mutex and has been signalled. Off Windows, a null mutex or any
     * thrown error also gives true.
     */
    fun claimOrSignalExisting(waitForHandoff: Boolean = false): Boolean {
        if (!isWindowsDesktop()) return true
        try {
            val kernel = Kernel32.INSTANCE
            // The event auto-resets and starts unsignalled; if another process already created it,
            // this call opens that same event.
            val showEvent =
                kernel.CreateEvent(
                    null,
                    false,
                    false,
                    SHOW_EVENT_NAME,
                )
            showEventHandle = showEvent

            val deadline =
                if (waitForHandoff) {
                    System.currentTimeMillis() + HANDOFF_WAIT_MS
                } else {
                    0L
                }
            while (true) {
                val mutex =
                    kernel.CreateMutex(
                        null,
                        false,
                        MUTEX_NAME,
                    ) ?: return true
                // GetLastError is read straight after CreateMutex, before any other call can
                // overwrite it.
                if (kernel.GetLastError() == ERROR_ALREADY_EXISTS) {
                    // Our own handle is closed so it does not keep the named mutex alive;
                    // otherwise every retry would see it as already existing.
                    kernel.CloseHandle(mutex)
                    if (!shouldRetryMutexClaim(waitForHandoff, System.currentTimeMillis(), deadline)) {
                        requestShowWindow()
                        return false
                    }
                    // Polling every 100 ms gives about 100 tries within the handoff window.
                    Thread.sleep(CLAIM_RETRY_MS)
                    continue
                }
                // The handle stays open until release; the named mutex exists for as long as it
                // does.
                mutexHandle = mutex
                return true
            }
        } catch (_: Throwable) {
            return true
        }
    }

    /**
     * Both fields are set to null in finally, so a second call does nothing.
     */
    fun release() {
        if (!isWindowsDesktop()) return
        try {
            val kernel = Kernel32.INSTANCE
            mutexHandle?.let { kernel.CloseHandle(it) }
            showEventHandle?.let { kernel.CloseHandle(it) }
        } catch (_: Throwable) {
        } finally {
            mutexHandle = null
            showEventHandle = null
        }
    }

    fun startShowListener(onShow: () -> Unit) {
        if (!isWindowsDesktop()) return
        val event = showEventHandle ?: return
        Thread({
                val kernel = Kernel32.INSTANCE
                while (!Thread.currentThread().isInterrupted) {
                    // The 1 s timeout lets the loop recheck the interrupt flag; because the event
                    // auto-resets, each SetEvent wakes one wait.
                    val rc = kernel.WaitForSingleObject(event, 1000)
                    if (rc == WAIT_OBJECT_0) {
                        SwingUtilities.invokeLater { onShow() }
                    }
                }
            }, "ximera-show-window")
            .apply {
                // As a daemon thread, the listener does not keep the JVM alive.
                isDaemon = true
                start()
            }
    }

    fun requestShowWindow() {
        if (!isWindowsDesktop()) return
        try {
            val kernel = Kernel32.INSTANCE
            val existing =
                kernel.OpenEvent(
                    WinNT.EVENT_MODIFY_STATE,
                    false,
                    SHOW_EVENT_NAME,
                )
            // If the named event cannot be opened, the code falls back to this process's own
            // handle; only the handle opened here is closed.
            val event = existing ?: showEventHandle
            event?.let { kernel.SetEvent(it) }
            existing?.let { kernel.CloseHandle(it) }
        } catch (_: Throwable) {
        }
        // The window is restored by title even when signalling failed.
        restoreWindowByTitle()
    }

    private fun restoreWindowByTitle() {
        try {
            val hwnd =
                User32.INSTANCE.FindWindow(
                    null,
                    WINDOW_TITLE,
                ) ?: return
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE)
            User32.INSTANCE.SetForegroundWindow(hwnd)
        } catch (_: Throwable) {
        }
    }
}

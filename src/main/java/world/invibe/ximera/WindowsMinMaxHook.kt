/*
 * Replaces a window's native procedure with this object so that resize messages are rewritten
 * before or after the previous procedure sees them. install clears the maximize-box style, then
 * saves the old procedure pointer and puts callback in its place. uninstall restores both.
 * callback sets the track sizes on WM_GETMINMAXINFO, drops SC_MAXIMIZE, and clamps the dragged
 * rectangle on WM_SIZING through WindowSizeClamp.clampRect. It also queues a relayout on the EDT
 * when a size/move loop ends; other messages go straight to callPrevious.
 */
package world.invibe.ximera

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LPARAM
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.WPARAM
import com.sun.jna.platform.win32.WinUser

import java.awt.Window

import javax.swing.SwingUtilities

/**
 * Subclasses the native window procedure of [window] to enforce the resize limits
 * (see [WindowSizeClamp]) and to block maximizing.
 */
internal class WindowsMinMaxHook(
    private val window: Window,
    private val hwnd: HWND,
    private val minWidthPx: Int,
    private val maxWidthPx: Int,
    private val minHeightPx: Int,
) : WinUser.WindowProc {
    /**
     * Null until install runs. While it is null or zero, callPrevious falls back to DefWindowProc.
     */
    private var previousProc: BaseTSD.LONG_PTR? = null
    /**
     * Holds the style as read before the maximize bit was cleared. uninstall writes it back even
     * when install changed nothing.
     */
    private var previousStyle: Int? = null

    fun install() {
        var style = User32Ex.INSTANCE.GetWindowLong(hwnd, GWL_STYLE)
        previousStyle = style
        if ((style and WS_MAXIMIZEBOX) != 0) {
            style = style and WS_MAXIMIZEBOX.inv()
            User32Ex.INSTANCE.SetWindowLong(hwnd, GWL_STYLE, style)
            // With NOMOVE, NOSIZE and NOZORDER set, SWP_FRAMECHANGED only makes the system reapply
            // the new style to the frame.
            User32Ex.INSTANCE.SetWindowPos(
                hwnd,
                null,
                0,
                0,
                0,
                0,
                SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_FRAMECHANGED,
            )
        }

        // The old pointer must be read before the swap, because afterwards the slot holds this
        // hook.
        previousProc = User32Ex.INSTANCE.GetWindowLongPtr(hwnd, GWLP_WNDPROC)
        User32Ex.INSTANCE.SetWindowLongPtr(hwnd, GWLP_WNDPROC, this)
    }

    fun uninstall() {
        previousProc?.let { prev ->
            if (prev.toLong() != 0L) {
                User32Ex.INSTANCE.SetWindowLongPtr(hwnd, GWLP_WNDPROC, prev)
            }
        }
        // After this, messages that still arrive are passed to DefWindowProc.
        previousProc = null
        previousStyle?.let { style ->
            User32Ex.INSTANCE.SetWindowLong(hwnd, GWL_STYLE, style)
        }
    }

    override fun callback(hWnd: HWND, uMsg: Int, wParam: WPARAM, lParam: LPARAM): LRESULT {
        try {
            when (uMsg) {
                // The previous procedure runs first so that our limits overwrite its values. For
                // example, minWidthPx 800 sets minTrackSize.x to 800, and the height cap is always
                // 16384.
                WM_GETMINMAXINFO -> {
                    val prev = callPrevious(hWnd, uMsg, wParam, lParam)
                    val info = WinMinMaxInfo(Pointer(lParam.toLong()))
                    info.minTrackSize.x = minWidthPx
                    info.minTrackSize.y = minHeightPx
                    info.maxTrackSize.x = maxWidthPx
                    info.maxTrackSize.y = 16384
                    // maxSize.x also caps the width of a maximized window.
                    info.maxSize.x = maxWidthPx
                    info.write()
                    return prev
                }
                WM_SYSCOMMAND -> {
                    // The system uses the low four bits of wParam, so they are masked off before
                    // comparing. Returning 0 swallows the command.
                    if ((wParam.toInt() and 0xFFF0) == SC_MAXIMIZE) {
                        return LRESULT(0L)
                    }
                }
                WM_SIZING -> {
                    val rect = WinRect(Pointer(lParam.toLong()))
                    // wParam names the edge being dragged so clampRect knows which sides to move.
                    // The result comes back as left, top, right, bottom.
                    val clamped = WindowSizeClamp.clampRect(
                        rect.left,
                        rect.top,
                        rect.right,
                        rect.bottom,
                        wParam.toInt(),
                        minWidthPx,
                        maxWidthPx,
                        minHeightPx,
                    )
                    rect.left = clamped[0]
                    rect.top = clamped[1]
                    rect.right = clamped[2]
                    rect.bottom = clamped[3]
                    rect.write()
                    // The rectangle is written before the previous procedure runs, so it sees the
                    // clamped bounds.
                    return callPrevious(hWnd, uMsg, wParam, lParam)
                }
                WM_EXITSIZEMOVE -> {
                    val prev = callPrevious(hWnd, uMsg, wParam, lParam)
                    // Re-layout the Compose surface on the EDT once the resize ends.
                    SwingUtilities.invokeLater {
                        runCatching { relayoutComposeSurface(window) }
                    }
                    return prev
                }
            }
        } catch (_: Throwable) {
            // Fall through to the previous proc.
        }
        return callPrevious(hWnd, uMsg, wParam, lParam)
    }

    private fun callPrevious(hWnd: HWND, uMsg: Int, wParam: WPARAM, lParam: LPARAM): LRESULT {
        val prev = previousProc
        if (prev != null && prev.toLong() != 0L) {
            return User32Ex.INSTANCE.CallWindowProc(prev, hWnd, uMsg, wParam, lParam)
        }
        return User32.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam)
    }
}

package world.invibe.ximera

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef

import java.awt.Color
import java.awt.Component
import java.awt.Window

import javax.swing.JFrame
import javax.swing.SwingUtilities

internal const val GWLP_WNDPROC = -4

internal const val GWL_STYLE = -16

internal const val WS_MAXIMIZEBOX = 0x10000

internal const val WM_GETMINMAXINFO = 0x0024

internal const val WM_EXITSIZEMOVE = 0x0232

internal const val WM_SIZING = 0x0214

internal const val WM_SYSCOMMAND = 0x0112

internal const val SC_MAXIMIZE = 0xF030

internal const val SWP_NOSIZE = 0x0001

internal const val SWP_NOMOVE = 0x0002

internal const val SWP_NOZORDER = 0x0004

internal const val SWP_FRAMECHANGED = 0x0020

/**
 * When os.name is missing, orEmpty makes this return false.
 */
internal fun isWindowsDesktop(): Boolean =
    System.getProperty("os.name").orEmpty().lowercase().contains("win")

/**
 * Uses native WndProc subclassing to enforce live resize limits and disable maximize.
 *
 * Once the HWND exists, the window and content pane backgrounds are set to [Color.BLACK].
 * Returns a function that removes the hook and prevents a pending install.
 */
internal fun installWindowsWindowLimits(
    window: Window,
    minWidthPx: Int,
    maxWidthPx: Int,
    minHeightPx: Int,
): () -> Unit {
    if (!isWindowsDesktop()) return {}

    var hook: WindowsMinMaxHook? = null
    var uninstalled = false

    fun tryInstall(): Boolean {
        // Once uninstalled, this never installs. If a hook already exists, it reports success
        // without installing a second one.
        if (uninstalled || hook != null) return hook != null
        val hwnd = hwndOf(window) ?: return false
        window.background = Color.BLACK
        (window as? JFrame)?.contentPane?.background = Color.BLACK
        hook = WindowsMinMaxHook(window, hwnd, minWidthPx, maxWidthPx, minHeightPx).also { it.install() }
        return true
    }

    // Only one retry is made. If the HWND still does not exist then, no hook is installed.
    if (!tryInstall()) {
        // The HWND may not exist yet; retry once on the EDT.
        SwingUtilities.invokeLater { tryInstall() }
    }

    return {
        // The flag is set first so that a queued retry cannot install a hook after removal.
        uninstalled = true
        hook?.uninstall()
        hook = null
    }
}

/**
 * Re-lays out the frame's content pane and stretches its chain of single children
 * to the pane's size.
 */
internal fun relayoutComposeSurface(window: Window) {
    val frame = window as? JFrame ?: return
    val content = frame.contentPane ?: return
    content.doLayout()
    stretchSingleChildChain(content)
    content.revalidate()
    content.repaint()
    frame.revalidate()
    frame.repaint()
}

private fun stretchSingleChildChain(parent: java.awt.Container) {
    // The walk stops at the first container that has zero children or more than one.
    if (parent.componentCount != 1) return
    val child: Component = parent.getComponent(0)
    // Bounds are reset only when the size differs.
    if (child.width != parent.width || child.height != parent.height) {
        child.setBounds(0, 0, parent.width, parent.height)
    }
    if (child is java.awt.Container) {
        child.doLayout()
        stretchSingleChildChain(child)
    }
    child.repaint()
}

private fun hwndOf(window: Window): WinDef.HWND? {
    if (!window.isDisplayable) return null
    val ptr = Native.getComponentPointer(window) ?: return null
    // A non-null pointer can still hold a zero handle, and that is rejected.
    if (Pointer.nativeValue(ptr) == 0L) return null
    return WinDef.HWND(ptr)
}

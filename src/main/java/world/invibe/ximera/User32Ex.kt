/*
 * JNA bindings to user32 for subclassing a window and changing its geometry. The overload of
 * SetWindowLongPtr that takes a WindowProc installs a callback, and CallWindowProc forwards
 * messages to the previous procedure. The other overloads read or write raw values.
 */
package world.invibe.ximera

import com.sun.jna.Native
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface User32Ex : StdCallLibrary {
    /**
     * JNA may free a callback once it is garbage collected, so the WindowProc passed here must
     * stay referenced while it is installed.
     */
    fun SetWindowLongPtr(
        hWnd: WinDef.HWND,
        nIndex: Int,
        wndProc: WinUser.WindowProc,
    ): BaseTSD.LONG_PTR

    fun SetWindowLongPtr(
        hWnd: WinDef.HWND,
        nIndex: Int,
        dwNewLong: BaseTSD.LONG_PTR,
    ): BaseTSD.LONG_PTR

    fun GetWindowLongPtr(hWnd: WinDef.HWND, nIndex: Int): BaseTSD.LONG_PTR

    fun CallWindowProc(
        prev: BaseTSD.LONG_PTR,
        hWnd: WinDef.HWND,
        uMsg: Int,
        wParam: WinDef.WPARAM,
        lParam: WinDef.LPARAM,
    ): WinDef.LRESULT

    fun GetWindowLong(hWnd: WinDef.HWND, nIndex: Int): Int

    fun SetWindowLong(hWnd: WinDef.HWND, nIndex: Int, dwNewLong: Int): Int

    /**
     * A null hWndInsertAfter is passed through as a null handle.
     */
    fun SetWindowPos(
        hWnd: WinDef.HWND,
        hWndInsertAfter: WinDef.HWND?,
        x: Int,
        y: Int,
        cx: Int,
        cy: Int,
        flags: Int,
    ): Boolean

    companion object {
        val INSTANCE: User32Ex =
            Native.load("user32", User32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}

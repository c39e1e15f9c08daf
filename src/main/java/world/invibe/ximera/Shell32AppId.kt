/*
 * JNA binding to shell32's SetCurrentProcessExplicitAppUserModelID, which sets the app ID the
 * Windows shell uses to group taskbar windows; the library loads when INSTANCE is first used.
 */
package world.invibe.ximera

import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Shell32AppId : StdCallLibrary {
    fun SetCurrentProcessExplicitAppUserModelID(appID: WString): WinNT.HRESULT

    companion object {
        val INSTANCE: Shell32AppId =
            Native.load("shell32", Shell32AppId::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}

/*
 * JNA mirror of Win32 MINMAXINFO; FieldOrder must match the native layout. The pointer constructor
 * overlays this struct on native memory and reads it; edits reach that memory only after write().
 */
package world.invibe.ximera

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinDef

@Structure.FieldOrder(
    "reserved",
    "maxSize",
    "maxPosition",
    "minTrackSize",
    "maxTrackSize",
)
class WinMinMaxInfo() : Structure() {
    @JvmField var reserved: WinDef.POINT = WinDef.POINT()
    @JvmField var maxSize: WinDef.POINT = WinDef.POINT()
    @JvmField var maxPosition: WinDef.POINT = WinDef.POINT()
    @JvmField var minTrackSize: WinDef.POINT = WinDef.POINT()
    @JvmField var maxTrackSize: WinDef.POINT = WinDef.POINT()

    constructor(pointer: Pointer) : this() {
        useMemory(pointer, 0)
        read()
    }
}

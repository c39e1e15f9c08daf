/*
 * RECT view over native memory at a pointer, read on construction.
 */
package world.invibe.ximera

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef

class WinRect() : WinDef.RECT() {
    constructor(pointer: Pointer) : this() {
        useMemory(pointer, 0)
        read()
    }
}

package world.invibe.ximera.shared.net.tun

import com.sun.jna.Pointer

/**
 * A Wintun adapter from [WintunAdapterHolder.obtainAdapter]. [owned] is true only when that call
 * created the adapter; the holder keeps the pointer either way and only
 * [WintunAdapterHolder.closeAdapter] releases it.
 */
data class WintunAdapterHandle(val pointer: Pointer, val owned: Boolean)

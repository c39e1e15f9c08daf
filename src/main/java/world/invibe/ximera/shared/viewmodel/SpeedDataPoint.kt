/*
 * One history sample: a millisecond timestamp with download and upload byte rates.
 */
package world.invibe.ximera.shared.viewmodel

data class SpeedDataPoint(
    val timestamp: Long,
    val downBps: Long,
    val upBps: Long,
)

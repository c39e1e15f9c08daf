package world.invibe.ximera.shared.ui

// Chart presentation mode.
enum class ChartStyle { BARS, SPLINE }

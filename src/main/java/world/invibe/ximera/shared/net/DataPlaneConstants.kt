package world.invibe.ximera.shared.net

/** TCP connect timeout. */
internal const val TCP_CONNECT_TIMEOUT_MS = 5_000L

/** Interval between TCP keepalive pings. */
internal const val TCP_KEEPALIVE_INTERVAL_MS = 30_000L

/** Sentinel conn_id used by probe packets. */
internal const val PROBE_CONN_ID: Int = 0x5E5E0001

/** How long the exit TCP probe waits for the exit's reply. */
internal const val EXIT_TCP_PROBE_TIMEOUT_MS = 8_000L

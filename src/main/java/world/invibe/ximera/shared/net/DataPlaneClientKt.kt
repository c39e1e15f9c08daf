package world.invibe.ximera.shared.net

/** TCP connect timeout. */
private const val TCP_CONNECT_TIMEOUT_MS = 5_000L

/** Interval between TCP keepalive pings. */
private const val TCP_KEEPALIVE_INTERVAL_MS = 30_000L

/** Sentinel conn_id used by probe packets. */
private const val PROBE_CONN_ID: Int = 0x5E5E0001

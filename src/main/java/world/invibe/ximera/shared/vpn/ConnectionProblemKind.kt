package world.invibe.ximera.shared.vpn

/**
 * classify() picks one of these from the error message, and plan() maps it to actions.
 */
enum class ConnectionProblemKind {
    AUTH_GUEST,
    AUTH_INVALID,
    CONNECTION_LIMIT,
    CONTROL_PLANE_UNREACHABLE,
    TLS_HANDSHAKE,
    TCP_BLOCKED,
    EXIT_DEAD,
    DNS_STUCK,
    /** Tunnel up but traffic does not reach the internet. */
    NO_INTERNET,
    UNKNOWN,
}

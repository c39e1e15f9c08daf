/*
 * Recognizes ping and kick frames by reserved connection ids, detects the connection-limit reason
 * in transport text, and supplies a localized notice.
 */
package world.invibe.ximera.shared.protocol

/**
 * Reserved ConnId values and transport reason parsing for server session control frames.
 */
object SessionControl {
    const val CONN_PING = Int.MAX_VALUE - 2
    const val CONN_KICK = Int.MAX_VALUE - 1

    const val REASON_CONNECTION_LIMIT = "connection_limit"
    const val TRANSPORT_CONNECTION_LIMIT = "session_kick:$REASON_CONNECTION_LIMIT"

    fun isPingFrame(connId: Int): Boolean = connId == CONN_PING
    /**
     * A kick counts only when the payload, decoded as UTF-8, equals the bare reason exactly.
     */
    fun isKickFrame(connId: Int, payload: ByteArray): Boolean =
        connId == CONN_KICK && payload.decodeToString() == REASON_CONNECTION_LIMIT
    /**
     * Substring match, so the reason may sit anywhere inside a longer message.
     */
    fun isConnectionLimitTransport(reason: String): Boolean =
        reason.contains(TRANSPORT_CONNECTION_LIMIT) || reason.contains(REASON_CONNECTION_LIMIT)
    fun userMessage(isRu: Boolean): String = if (isRu) {
        "Превышен лимит одновременных подключений. Отключено самое старое устройство."
    } else {
        "Simultaneous connection limit exceeded. The oldest session was disconnected."
    }
}

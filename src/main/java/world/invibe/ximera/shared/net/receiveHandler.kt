package world.invibe.ximera.shared.net

/**
 * The data plane receive handler of [socks]: each (connId, data) goes to the SOCKS connection
 * of that id.
 */
fun receiveHandler(socks: Socks5Server): suspend (Int, ByteArray) -> Unit =
    { connId, data -> socks.dispatchInbound(connId, data) }

package world.invibe.ximera.shared.net

/**
 * Runs the data plane's receive loop with this server's receive handler.
 */
suspend fun Socks5Server.runReceiveLoop() = dataPlane.receiveLoop(receiveHandler(this))

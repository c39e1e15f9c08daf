/*
 * Waits for a TCP reply on connection connId by delegating to waitForL4Reply.
 */
package world.invibe.ximera.shared.net

internal suspend fun DataPlaneClient.probeExitTcpReply(connId: Int) {
    waitForL4Reply(connId)
}

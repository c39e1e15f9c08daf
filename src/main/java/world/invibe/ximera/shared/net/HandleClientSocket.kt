package world.invibe.ximera.shared.net

// Handles one accepted client socket within the given coroutine scope.
suspend fun Socks5Server.handleClientSocket(clientSocket: io.ktor.network.sockets.Socket, scope: kotlinx.coroutines.CoroutineScope) =
    handleClient(clientSocket, scope)

package galvonex

import java.net.Socket

import kotlinx.coroutines.CoroutineScope

/** Runs the handling of one accepted client socket. */
class ConnectionStarter(
    private val server: GalvoNexServer,
    private val socket: Socket
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        server.handleClient(socket)
    }
}

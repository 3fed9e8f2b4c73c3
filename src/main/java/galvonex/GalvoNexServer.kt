package galvonex

import android.util.Log

import java.net.Socket

import kotlinx.coroutines.coroutineScope

class GalvoNexServer {

    companion object {
        internal const val TAG = "GalvoNexServer"

        @Volatile private var customHost: String = ""
        @Volatile private var customPort: Int = 0
        @Volatile private var customUseTls: Boolean = true
        @Volatile private var customSni: String = ""
        @Volatile private var customHostHeader: String = ""
        @Volatile private var customPath: String = ""
    }

    internal var host: String = ""
    internal var port: Int = 0
    internal var useTls: Boolean = true
    internal var sniOverride: String = ""
    internal var hostHeader: String = ""
    internal var wsPath: String = ""
    private var configured = false
    private var userUUID: ByteArray = ByteArray(0)

    fun isConfigured(): Boolean = configured
    fun getLocalPort(): Int = GalvoNexConfig.LOCAL_PORT
    fun getUserUUID(): ByteArray = userUUID

    fun updateFromConfig(nodeConfig: NodeConfig) {
        Log.d(TAG, "updateFromConfig: node=${nodeConfig.remarks}, address=${nodeConfig.address}, port=${nodeConfig.port}")
        host = nodeConfig.address
        port = nodeConfig.port
        useTls = nodeConfig.security != "none"
        sniOverride = nodeConfig.sni
        hostHeader = nodeConfig.host
        wsPath = nodeConfig.path
        configured = true
        userUUID = parseUUID(nodeConfig.userId)
        Log.d(TAG, "[Config] ID=${nodeConfig.id} Remotes=$host:$port")
        Log.d(TAG, "[Ready] Listening on localhost:${getLocalPort()} (TLS=$useTls)")
    }

    fun parseUUID(uuidString: String): ByteArray {
        return GalvoNexServerCompanion.parseUUID(uuidString)
    }

    fun resetCredentials() {
        Log.d(TAG, "resetCredentials: clearing userUUID and configured flag")
        configured = false
        userUUID = ByteArray(0)
        host = ""
        port = 0
        useTls = true
    }

    internal suspend fun handleClient(clientSocket: Socket) {
        coroutineScope(ClientHandler(clientSocket, this))
    }
}

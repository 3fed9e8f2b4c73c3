package galvonex

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Runs the local proxy for the node that the start intent's extras name. */
class GalvoNexService : Service() {

    private var server: GalvoNexServer? = null

    /**
     * Missing extras become empty strings and port 0; updateFromConfig runs before start, so a
     * malformed userId throws before the new server listens.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no node, so nothing starts.
        if (intent == null) return START_NOT_STICKY
        val nodeConfig = NodeConfig(
            id = intent.getStringExtra("id") ?: "",
            remarks = intent.getStringExtra("remarks") ?: "",
            address = intent.getStringExtra("address") ?: "",
            port = intent.getIntExtra("port", 0),
            userId = intent.getStringExtra("userId") ?: "",
            security = intent.getStringExtra("security") ?: "",
            sni = intent.getStringExtra("sni") ?: "",
            host = intent.getStringExtra("host") ?: "",
            path = intent.getStringExtra("path") ?: ""
        )
        // A stopped server can't start again, so each start command gets a new one.
        server?.stop()
        server = GalvoNexServer().apply {
            updateFromConfig(nodeConfig)
            start()
        }
        return START_NOT_STICKY
    }

    /**
     * Clearing the field keeps a later start command from stopping the same server twice.
     */
    override fun onDestroy() {
        server?.stop()
        server = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

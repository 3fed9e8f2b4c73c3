package galvonex

import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.experimental.xor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    /**
     * These fields are internal so ClientHandler can read them for each connection;
     * updateFromConfig writes all of them.
     */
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
        // Any security value other than "none", including an empty one, turns TLS on.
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

    /**
     * Clears the UUID, host, port and configured flag and turns TLS back on, but leaves
     * sniOverride, hostHeader and wsPath as they were.
     */
    fun resetCredentials() {
        Log.d(TAG, "resetCredentials: clearing userUUID and configured flag")
        configured = false
        userUUID = ByteArray(0)
        host = ""
        port = 0
        useTls = true
    }

    /**
     * coroutineScope suspends until the handler and every relay job it launched have finished.
     */
    internal suspend fun handleClient(clientSocket: Socket) {
        coroutineScope(ClientHandler(clientSocket, this))
    }

    /**
     * Because of SupervisorJob, a failing client coroutine does not cancel the accept loop or
     * other clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverSocket: ServerSocket? = null
    private var running = false
    /**
     * Counted down once, in the accept loop's finally, so stop can wait for the loop to exit.
     */
    private val loopEnded = CountDownLatch(1)

    // Builds VLESS header in Xray-core compatible format
    internal fun buildVlessHeader(targetHost: String, targetPort: Int): ByteArray {
        val domainBytes = targetHost.toByteArray()

        // Structure:
        // [00][UUID(16)][00(opt len)][01(cmd=TCP)][port(2)][02(addr type=domain)][domain_len][domain]

        val header = ByteArray(1 + 16 + 1 + 1 + 2 + 1 + 1 + domainBytes.size)
        var pos = 0

        header[pos++] = 0x00 // version
        System.arraycopy(userUUID, 0, header, pos, 16) // UUID
        pos += 16
        header[pos++] = 0x00 // options length = 0
        header[pos++] = 0x01 // command = TCP

        // Port (big endian)
        header[pos++] = ((targetPort shr 8) and 0xFF).toByte()
        header[pos++] = (targetPort and 0xFF).toByte()

        header[pos++] = 0x02 // address type = domain
        // The domain length is a single byte ahead of the domain bytes.
        header[pos++] = domainBytes.size.toByte()
        System.arraycopy(domainBytes, 0, header, pos, domainBytes.size)

        return header
    }

    fun start() {
        // While running, a second start returns at once.
        if (running) return
        running = true
        scope.launch {
            try {
                // Backlog 50, bound to the loopback address only, so only local processes can
                // connect.
                serverSocket = ServerSocket(getLocalPort(), 50, InetAddress.getByName("127.0.0.1"))
                Log.d("GalvoNexServer", "\uD83D\uDE80 Local Proxy listening on 127.0.0.1:${getLocalPort()}")

                while (running) {
                    try {
                        // After stop closes the socket, accept throws; running is already false
                        // then, so the error is not logged and the while condition ends the loop.
                        val client = serverSocket?.accept() ?: break
                        Log.d("GalvoNexServer", "\u2705 New client connected: ${client.remoteSocketAddress}")
                        // Each client gets its own child coroutine of the accept loop's scope,
                        // with ConnectionStarter as its block.
                        launch(block = ConnectionStarter(this@GalvoNexServer, client))
                    } catch (e: Exception) {
                        if (running) Log.e("GalvoNexServer", "\u274C Accept error: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("GalvoNexServer", "\u274C ServerSocket Error: ${e.message}", e)
            } finally {
                loopEnded.countDown()
                Log.d("GalvoNexServer", "\uD83D\uDED1 Server loop ended")
            }
        }
    }

    fun stop() {
        running = false
        try {
            // Closing the server socket is what unblocks a pending accept.
            serverSocket?.close()
        } catch (_: Exception) {}
        // The port is free only once the blocked accept() has returned, so a server started
        // right after this one can bind it.
        loopEnded.await(1, TimeUnit.SECONDS)
        // Cancels the accept loop and the client coroutines launched under it.
        scope.cancel()
        Log.d("GalvoNexServer", "\uD83D\uDED1 Proxy server stopped")
    }

    /**
     * Serves one client with the upstream set up first. It connects with a 7000 ms timeout,
     * optionally wraps TLS using sniOverride, and completes the WebSocket upgrade before reading
     * anything from the client. It then chooses the CONNECT or raw path from the client's first
     * line.
     */
    private suspend fun handleClientConnection(clientSocket: Socket): Unit = withContext(Dispatchers.IO) {
        val logPrefix = "[${clientSocket.port}]"
        var vlessSocket: Socket? = null
        val clientIn = clientSocket.getInputStream()
        val clientOut = clientSocket.getOutputStream()

        try {
            // 1) Connect to VLESS backend, over TLS with the configured SNI when enabled
            vlessSocket = Socket()
            vlessSocket.connect(InetSocketAddress(host, port), 7000)
            if (useTls) {
                val sslSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(vlessSocket, sniOverride, port, true) as SSLSocket
                sslSocket.startHandshake()
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(sniOverride, sslSocket.session)) {
                    throw SSLPeerUnverifiedException("Certificate does not match $sniOverride")
                }
                vlessSocket = sslSocket
            }
            val vlessIn = vlessSocket.getInputStream()
            val vlessOut = vlessSocket.getOutputStream()

            // 2) Perform WebSocket handshake
            val ok = performWsHandshake(vlessOut, vlessIn, logPrefix)
            if (!ok) {
                Log.e("GalvoNexServer", "\u26A0 WebSocket handshake failed")
                return@withContext
            }

            // 3) Read the client's request line (could be a CONNECT line)
            val firstLine = readHttpLine(clientIn)
            if (firstLine.isEmpty()) {
                Log.e("GalvoNexServer", "\u26A0 Client sent no data")
                return@withContext
            }

            val header: ByteArray
            // 4) If request is HTTP CONNECT ("CONNECT host:port HTTP/1.1") -> send VLESS header for host:port and reply 200
            if (firstLine.startsWith("CONNECT")) {
                // parse "CONNECT host:port HTTP/1.1"
                val parts = firstLine.split(" ")
                // Missing pieces fall back to the configured host and port. For example, "CONNECT
                // example.com HTTP/1.1" keeps example.com but uses the configured port.
                val hostport = parts.getOrNull(1) ?: "$host:$port"
                val hp = hostport.split(":")
                val targetHost = hp.getOrNull(0) ?: host
                val targetPort = hp.getOrNull(1)?.toIntOrNull() ?: port

                // consume the CONNECT headers from client (read until empty line)
                while (readHttpLine(clientIn).isNotEmpty()) {
                }

                header = buildVlessHeader(targetHost, targetPort)
                writeWsFrame(vlessOut, header)

                // respond to client with 200 Connection Established
                val reply = "HTTP/1.1 200 Connection Established\r\n\r\n"
                clientOut.write(reply.toByteArray(Charsets.UTF_8))
                clientOut.flush()
            } else {
                // Not CONNECT -> treat as normal raw tunnel
                // Send VLESS header for (host:port) as host/port, followed by the line already read
                header = buildVlessHeader(host, port)
                // The line already consumed is put back after the header in the same frame, with
                // the CRLF that readHttpLine dropped.
                writeWsFrame(vlessOut, header + "$firstLine\r\n".toByteArray(Charsets.UTF_8))
            }

            // Reads raw bytes from the client and writes them to the VLESS side wrapped in WS frames
            val clientToVless = launch { relayClientToWS(clientIn, vlessOut, logPrefix) }

            // Reads WS frames from the VLESS side, strips the VLESS response header (2-byte simplistic) and writes the payload to the client
            val vlessToClient = launch { relayWSToClient(vlessIn, clientOut, logPrefix) }

            // wait until both pipes finish (connection closed)
            clientToVless.join(); vlessToClient.join()
        } catch (e: Exception) {
            Log.e("GalvoNexServer", "\u274C Connection handling failed: ${e.message}", e)
        } finally {
            try { clientSocket.close() } catch (_: Exception) {}
            try { vlessSocket?.close() } catch (_: Exception) {}
            Log.d("GalvoNexServer", "\u274C Client connection closed")
        }
    }

    /**
     * Each read of up to 16 KiB becomes one masked binary frame; copyOf trims the buffer to the
     * bytes actually read. EOF ends the loop, and so does running turning false, which is checked
     * between reads.
     */
    internal fun relayClientToWS(clientIn: InputStream, vlessOut: OutputStream, logPrefix: String) {
        val buffer = ByteArray(16 * 1024)
        try {
            while (running) {
                val read = clientIn.read(buffer)
                if (read <= 0) break
                writeWsFrame(vlessOut, buffer.copyOf(read))
            }
        } catch (e: Exception) {
            Log.d("GalvoNexServer", "$logPrefix Client->VLESS pipe stopped: ${e.message}")
        } finally {
            Log.d("GalvoNexServer", "$logPrefix Client->VLESS pipe finished")
        }
    }

    /**
     * Only the first non-empty frame loses its first two bytes. A 10-byte first frame sends 8
     * bytes to the client, and a first frame of 2 bytes or fewer sends nothing but still counts.
     * Empty frames are skipped and do not count as first.
     */
    internal fun relayWSToClient(vlessIn: InputStream, clientOut: OutputStream, logPrefix: String) {
        var headerStripped = false
        try {
            while (running) {
                // We'll read frames until EOF
                val frame = readWsFrame(vlessIn) ?: break
                if (frame.isNotEmpty()) {
                    var out = frame
                    // If first non-empty frame - strip VLESS header bytes (simplistic)
                    if (!headerStripped) {
                        out = if (frame.size > 2) frame.copyOfRange(2, frame.size) else byteArrayOf()
                        headerStripped = true
                    }
                    if (out.isNotEmpty()) {
                        clientOut.write(out)
                        clientOut.flush()
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("GalvoNexServer", "$logPrefix VLESS->Client pipe stopped: ${e.message}")
        } finally {
            // Nothing more can come from upstream, so the client is closed and sees the end of
            // the stream; this also ends the client's read in the other pipe.
            try { clientOut.close() } catch (_: Exception) {}
            Log.d("GalvoNexServer", "$logPrefix VLESS->Client pipe finished")
        }
    }

    internal fun performWsHandshake(out: OutputStream, inp: InputStream, logPrefix: String): Boolean {
        // The Host header falls back to the upstream host when no override is configured.
        val hostHeader = if (this.hostHeader.isNotEmpty()) this.hostHeader else host
        val wsKey = "dGhlIHNhbXBsZSBub25jZQ==" // fixed sample key

        val request = buildString {
            append("GET $wsPath HTTP/1.1\r\n")
            append("Host: $hostHeader\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: $wsKey\r\n")
            append("Sec-WebSocket-Version: 13\r\n\r\n")
        }

        Log.d("GalvoNexServer", "$logPrefix Sending WS request:\n$request")
        out.write(request.toByteArray(Charsets.UTF_8))
        out.flush()

        val buffer = ByteArray(2048)
        // A single read of up to 2048 bytes is taken as the whole upgrade response.
        val read = inp.read(buffer)
        if (read <= 0) {
            Log.e("GalvoNexServer", "$logPrefix No WS response")
            return false
        }

        val resp = String(buffer, 0, read, Charsets.UTF_8)
        Log.d("GalvoNexServer", "$logPrefix WS response: ${resp.lines().firstOrNull()}")
        // The result is true when "101" appears anywhere in that text.
        return resp.contains("101")
    }

    /**
     * Reads a line terminated by LF, consuming it and dropping CR characters.
     * At EOF returns what was read so far (empty if nothing).
     */
    internal fun readHttpLine(input: InputStream): String {
        // Bytes are collected first and decoded once, so multi-byte UTF-8 characters decode
        // correctly.
        val buf = ArrayList<Byte>()
        var b: Int
        while (true) {
            b = input.read()
            if (b == -1) break
            if (b == '\n'.code) break
            if (b != '\r'.code) buf.add(b.toByte())
        }
        return String(buf.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Loops until the buffer is full or EOF. On EOF it returns quietly, leaving the unread tail as
     * it was (zeros for a fresh array).
     */
    internal fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val r = input.read(buffer, offset, buffer.size - offset)
            if (r == -1) break
            offset += r
        }
    }

    internal fun readWsFrame(input: InputStream): ByteArray? {
        val b1 = input.read()
        // A close frame (opcode 8) ends the stream like EOF; its payload is no data.
        if (b1 == -1 || (b1 and 0x0F) == 0x08) return null
        val b2 = input.read()
        if (b2 == -1) return null

        val masked = (b2 and 0x80) != 0
        // Values up to 125 are the length itself; 126 means the next 2 bytes hold it and 127 the
        // next 8. For example, 0x7E 0x01 0x2C gives 300.
        var length = b2 and 0x7F

        when (length) {
            126 -> {
                val b3 = input.read(); val b4 = input.read()
                if (b3 == -1 || b4 == -1) return null
                length = (b3 shl 8) or b4
            }
            127 -> {
                val ext = ByteArray(8)
                readFully(input, ext)
                val extLength = ByteBuffer.wrap(ext).long
                // The payload goes into one ByteArray, so a length that does not fit an Int is
                // rejected.
                if (extLength < 0 || extLength > Int.MAX_VALUE) {
                    throw IOException("Invalid WebSocket frame length: $extLength")
                }
                length = extLength.toInt()
            }
        }

        val mask: ByteArray? = if (masked) {
            val mb = ByteArray(4)
            readFully(input, mb); mb
        } else null

        val payload = ByteArray(length)
        readFully(input, payload)

        // If masked, unmask payload
        if (mask != null) {
            for (i in 0 until length) {
                // Each payload byte is XORed with key byte i mod 4.
                payload[i] = payload[i] xor mask[i % 4]
            }
        }

        return payload
    }

    /**
     * Writes one final binary frame with the mask bit set, the form a WebSocket client sends. A
     * 300-byte payload gets 82 FE 01 2C, then the 4 mask bytes, then the masked data.
     */
    internal fun writeWsFrame(output: OutputStream, data: ByteArray) {
        val length = data.size
        val header = mutableListOf<Byte>()

        // FIN + opcode(binary)
        header.add(0x82.toByte())

        // mask bit + length logic
        if (length <= 125) {
            // 0x80 sets the mask bit; 0xFE and 0xFF below are the codes 126 and 127 with that bit
            // set.
            header.add((0x80 or length).toByte())
        } else if (length <= 0xFFFF) {
            header.add(0xFE.toByte()) // 126
            header.add((length shr 8).toByte())
            header.add((length and 0xFF).toByte())
        } else {
            header.add(0xFF.toByte()) // 127
            for (i in 7 downTo 0) {
                header.add(((length ushr (8 * i)) and 0xFF).toByte())
            }
        }

        // client masking key (fixed for simplicity)
        val maskKey = byteArrayOf(0x12, 0x34, 0x56, 0x78)
        header.addAll(maskKey.toList())

        // apply mask
        val masked = ByteArray(length)
        for (i in 0 until length) {
            masked[i] = (data[i].toInt() xor maskKey[i % 4].toInt()).toByte()
        }

        // Header and payload go out in one write, followed by a flush, so each frame is sent as a
        // unit.
        output.write(header.toByteArray() + masked)
        output.flush()
    }
}

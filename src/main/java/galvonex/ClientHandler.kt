/*
 * Serves one local proxy client and tunnels it to the configured upstream. The first byte tells a
 * SOCKS5 greeting (0x05) from an HTTP CONNECT line (0x43, 'C'), and the matching branch parses the
 * target host and port. It then opens plain TCP or TLS to the server's host and port and performs
 * the WebSocket upgrade through GalvoNexServer. Only after that does it send the client a success
 * reply and write the VLESS header as the first frame. Two relay coroutines then copy data each
 * way until both end. Both sockets are closed when the handler finishes or fails.
 */
package galvonex

import android.util.Log

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import galvonex.GalvoNexServer.Companion.TAG

/**
 * Serves one local client (SOCKS5 or HTTP CONNECT) by tunnelling it to the
 * configured upstream over a WebSocket carrying VLESS.
 */
class ClientHandler(
    private val clientSocket: Socket,
    private val server: GalvoNexServer
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs as the block of the coroutineScope opened by GalvoNexServer.handleClient, so the relay
     * jobs launched on scope are its children and handleClient returns only after they finish.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The client's remote port tags every log line of this connection, so interleaved
        // connections can be told apart.
        val logPrefix = "[Client ${clientSocket.port}]"
        // Declared outside the try so the outer catch can close the upstream socket once it
        // exists.
        var rawSocket: Socket? = null

        try {
            val ins = clientSocket.getInputStream()
            val outs = clientSocket.getOutputStream()

            // Only one byte is read to choose the protocol; the HTTP branch puts it back at the
            // start of the request line.
            val b = ins.read()
            if (b == -1) {
                Log.e(TAG, "$logPrefix Connection closed before any data")
                clientSocket.close()
                return
            }

            val isConnect: Boolean
            var targetAddr: String
            var targetPort: Int

            if (b == 0x05) { // SOCKS5
                Log.d(TAG, "$logPrefix SOCKS5 request")
                // The offered methods are read only to drain them; the reply 05 00 selects no
                // authentication whatever the client offered.
                val nmethods = ins.read()
                val methods = ByteArray(nmethods)
                server.readFully(ins, methods)
                outs.write(byteArrayOf(0x05, 0x00))
                outs.flush()

                // version and rsv are read only to advance the stream; only cmd and atyp decide
                // what happens next.
                val version = ins.read()
                val cmd = ins.read()
                val rsv = ins.read()
                val atyp = ins.read()

                // Type 1 is a 4-byte IPv4 address, 3 a length-prefixed domain, 4 a 16-byte IPv6
                // address. IP forms become their text form, so the target is a string in every
                // case, which buildVlessHeader later sends as a domain.
                targetAddr = when (atyp) {
                    0x01 -> {
                        val ipBytes = ByteArray(4)
                        server.readFully(ins, ipBytes)
                        InetAddress.getByAddress(ipBytes).hostAddress ?: ""
                    }
                    0x03 -> {
                        val domainLen = ins.read()
                        val domainBytes = ByteArray(domainLen)
                        server.readFully(ins, domainBytes)
                        String(domainBytes)
                    }
                    0x04 -> {
                        val ipBytes = ByteArray(16)
                        server.readFully(ins, ipBytes)
                        InetAddress.getByAddress(ipBytes).hostAddress ?: ""
                    }
                    else -> {
                        Log.e(TAG, "$logPrefix Unsupported SOCKS address type: $atyp")
                        // The ten-byte reply is version, status, reserved, IPv4 address type, four
                        // zero address bytes and two zero port bytes, sent before closing so the
                        // client learns why.
                        outs.write(byteArrayOf(0x05, 0x08, 0x00, 0x01, 0,0,0,0, 0,0))
                        clientSocket.close()
                        return
                    }
                }

                // The port is big-endian: bytes 0x01 and 0xBB give (1 shl 8) or 187 = 443.
                val b1 = ins.read()
                val b2 = ins.read()
                targetPort = (b1 shl 8) or b2

                // Only command 1 (CONNECT) is served. The check comes after address and port, so
                // the whole request has been consumed before any reply.
                if (cmd != 0x01) {
                    Log.e(TAG, "$logPrefix Unsupported SOCKS command: $cmd")
                    outs.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0,0,0,0, 0x10, 0x00))
                    clientSocket.close()
                    return
                }

                Log.d(TAG, "$logPrefix SOCKS5 target: $targetAddr:$targetPort")
                isConnect = false
            } else if (b == 0x43) { // HTTP CONNECT
                Log.d(TAG, "$logPrefix HTTP CONNECT request")
                // The consumed 'C' is restored so the bytes read up to LF form "CONNECT host:port
                // HTTP/1.1"; trim removes the trailing CR.
                val lineBytes = mutableListOf(0x43.toByte())
                while (true) {
                    val nextByte = ins.read()
                    if (nextByte == -1 || nextByte == 0x0A) break
                    lineBytes.add(nextByte.toByte())
                }
                val requestLine = String(lineBytes.toByteArray()).trim()

                // Skip the remaining request headers up to the empty line
                var headerLine = server.readHttpLine(ins)
                while (headerLine.isNotEmpty()) {
                    headerLine = server.readHttpLine(ins)
                }

                // Example: "CONNECT example.com:8443 HTTP/1.1" splits into parts[1] =
                // "example.com:8443", giving host example.com and port 8443. Without a colon the
                // port defaults to 443; a line with fewer than two words leaves an empty host and
                // port 0.
                val parts = requestLine.split(" ")
                if (parts.size >= 2) {
                    val hostPort = parts[1].split(":")
                    targetAddr = hostPort[0]
                    targetPort = if (hostPort.size > 1) hostPort[1].toInt() else 443
                } else {
                    targetAddr = ""
                    targetPort = 0
                }

                Log.d(TAG, "$logPrefix HTTP CONNECT target: $targetAddr:$targetPort")
                isConnect = true
            } else {
                Log.e(TAG, "$logPrefix Unknown protocol first byte: $b")
                clientSocket.close()
                return
            }

            // The outbound socket goes to server.host and server.port in both branches; the
            // client's target travels only inside the VLESS header.
            try {
                if (server.useTls) {
                    Log.d(TAG, "$logPrefix TLS socket to ${server.host}:${server.port}")
                    rawSocket = Socket(server.host, server.port)
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // With autoClose true, closing the SSLSocket also closes the socket beneath
                    // it, so rawSocket is replaced and only the outer socket is closed later.
                    val sslSocket = factory.createSocket(rawSocket, server.host, server.port, true) as SSLSocket
                    rawSocket = sslSocket

                    // The SNI name is sniOverride, else hostHeader. If both are empty, no server
                    // name is set here and the handshake keeps what the factory derived from
                    // server.host.
                    val sni = server.sniOverride.ifEmpty { server.hostHeader }
                    if (sni.isNotEmpty()) {
                        val sslParams = sslSocket.sslParameters
                        sslParams.serverNames = listOf(SNIHostName(sni))
                        sslSocket.sslParameters = sslParams
                        Log.d(TAG, "$logPrefix SNI: $sni")
                    }

                    // The explicit handshake makes certificate and hostname failures surface
                    // inside this try, before any WebSocket bytes are written.
                    sslSocket.startHandshake()
                    // SSLSocket does not check the host name by itself, so the certificate is matched
                    // against the name that the handshake asked for.
                    val verifyName = sni.ifEmpty { server.host }
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(verifyName, sslSocket.session)) {
                        throw SSLPeerUnverifiedException("Certificate does not match $verifyName")
                    }
                    Log.d(TAG, "$logPrefix TLS handshake OK")
                } else {
                    Log.d(TAG, "$logPrefix Plain TCP to ${server.host}:${server.port}")
                    rawSocket = Socket(server.host, server.port)
                }
            } catch (e: Exception) {
                // Connect, handshake and hostname failures all end here. Both sockets are closed
                // and the client gets no proxy reply.
                Log.e(TAG, "$logPrefix Outbound connection FAILED: ${e.message}", e)
                rawSocket?.close()
                clientSocket.close()
                return
            }

            val upstreamIn = rawSocket.getInputStream()
            val upstreamOut = rawSocket.getOutputStream()

            Log.d(TAG, "$logPrefix WS handshake to ${server.hostHeader}${server.wsPath}")
            // The upgrade runs before the client is told of success, so a failed upstream only
            // closes the client socket.
            val wsOk = server.performWsHandshake(upstreamOut, upstreamIn, logPrefix)
            if (!wsOk) {
                Log.e(TAG, "$logPrefix WS handshake FAILED")
                clientSocket.close()
                rawSocket.close()
                return
            }
            Log.d(TAG, "$logPrefix WS handshake OK")

            // The success reply goes out only once the tunnel exists; the SOCKS5 form reports a
            // zero IPv4 bind address and zero port.
            if (isConnect) {
                val response = "HTTP/1.1 200 Connection Established\r\n\r\n"
                outs.write(response.toByteArray())
            } else {
                outs.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0,0,0,0, 0,0))
            }
            outs.flush()
            Log.d(TAG, "$logPrefix Proxy response sent")

            // The header travels in its own frame ahead of any client bytes, because the
            // client-to-upstream relay starts only after this write.
            val vlessHeader = server.buildVlessHeader(targetAddr, targetPort)
            server.writeWsFrame(upstreamOut, vlessHeader)
            Log.d(TAG, "$logPrefix VLESS header sent (${vlessHeader.size} bytes)")

            // relayWSToClient closes the client output stream when upstream ends, which also ends
            // the client read in the other relay, so both joins can return.
            val clientToWS = scope.launch {
                server.relayClientToWS(ins, upstreamOut, logPrefix)
            }
            val wsToClient = scope.launch {
                server.relayWSToClient(upstreamIn, outs, logPrefix)
            }

            clientToWS.join()
            wsToClient.join()

            clientSocket.close()
            rawSocket.close()
            Log.d(TAG, "$logPrefix Connection closed cleanly")
        } catch (e: Exception) {
            Log.e(TAG, "$logPrefix Fatal error: ${e.message}", e)
            try { clientSocket.close() } catch (_: Exception) {}
            try { rawSocket?.close() } catch (_: Exception) {}
        }
    }
}

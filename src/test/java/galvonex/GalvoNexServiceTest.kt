/*
 * Runs the proxy end to end: before the class it starts a loopback echo server, a server that
 * sends "bye" and hangs up, and two v2ray VLESS-over-WebSocket inbounds, one plain and one using
 * TLS with a certificate made by v2ctl. Each test starts GalvoNexService through Robolectric with
 * a node intent, waits for GalvoNexConfig.LOCAL_PORT to accept connections, then talks SOCKS5 or
 * HTTP CONNECT to it and checks the bytes that come back. The @After step destroys the service so
 * the next test can listen on the same local port.
 */
package galvonex

import android.content.Intent
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** The proxy's jobs, through GalvoNexService and Debian's real v2ray as the upstream. */
@RunWith(RobolectricTestRunner::class)
class GalvoNexServiceTest {

    companion object {
        /**
         * The client id both v2ray inbounds accept; every node intent sends this same id.
         */
        private const val UUID = "8c6a1d3e-2f4b-4c5d-9e7f-a1b2c3d4e5f6"
        private const val SNI = "upstream.test"
        /**
         * Each v2ray process started here, so stopUpstreams can destroy them all.
         */
        private val processes = mutableListOf<Process>()
        private var plainPort = 0
        private var tlsPort = 0
        private lateinit var echo: ServerSocket
        private lateinit var closer: ServerSocket
        private lateinit var cert: String

        /**
         * Binding port 0 lets the system pick a free port; the socket is closed before v2ray binds
         * that number.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * Up to 100 tries 100 ms apart, about ten seconds; only a refused connection is retried,
         * any other error ends the wait at once.
         */
        private fun awaitListening(port: Int) {
            repeat(100) {
                try {
                    Socket("127.0.0.1", port).close()
                    return
                } catch (_: ConnectException) {
                    Thread.sleep(100)
                }
            }
            throw AssertionError("nothing listens on $port")
        }

        /**
         * security is a JSON fragment placed right after wsSettings: empty for the plain inbound,
         * and starting with a comma for the TLS one.
         */
        private fun startV2ray(port: Int, security: String): Int {
            val config = File.createTempFile("v2ray", ".json").apply { deleteOnExit() }
            config.writeText("""{"log": {"loglevel": "warning"},
                "inbounds": [{"listen": "127.0.0.1", "port": $port, "protocol": "vless",
                  "settings": {"clients": [{"id": "$UUID"}], "decryption": "none"},
                  "streamSettings": {"network": "ws", "wsSettings": {"path": "/ws"}$security}}],
                "outbounds": [{"protocol": "freedom"}]}""")
            // Discarding v2ray's output keeps a full pipe from stalling the process.
            processes += ProcessBuilder("v2ray", "-config", config.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            awaitListening(port)
            return port
        }

        @BeforeClass @JvmStatic
        fun startUpstreams() {
            echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            thread(isDaemon = true) {
                while (true) {
                    // Closing echo in stopUpstreams makes accept throw, which ends this loop.
                    val s = try { echo.accept() } catch (_: Exception) { break }
                    // Each connection echoes bytes back one at a time until the client closes.
                    thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
                }
            }
            closer = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            thread(isDaemon = true) {
                while (true) {
                    val s = try { closer.accept() } catch (_: Exception) { break }
                    // Writes "bye" and closes, so the proxy's client should see those bytes and
                    // then the end of the stream.
                    s.use { it.getOutputStream().write("bye".toByteArray()) }
                }
            }
            // v2ctl prints the certificate as a JSON object; it is used whole in tlsSettings and
            // parsed again in the TLS test.
            val certProcess = ProcessBuilder("v2ctl", "cert", "--domain=$SNI").start()
            cert = certProcess.inputStream.bufferedReader().readText()
            certProcess.waitFor(10, TimeUnit.SECONDS)
            plainPort = startV2ray(freePort(), "")
            tlsPort = startV2ray(freePort(), """, "security": "tls", "tlsSettings": {"certificates": [$cert]}""")
        }

        @AfterClass @JvmStatic
        fun stopUpstreams() {
            processes.forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
            echo.close()
            closer.close()
        }
    }

    /**
     * Null when no service is running, so destroyService does nothing.
     */
    private var service: ServiceController<GalvoNexService>? = null

    /**
     * The extras match the keys GalvoNexService reads; the sni is left empty when security is
     * "none".
     */
    private fun nodeIntent(port: Int = plainPort, security: String = "none", path: String = "/ws") =
        Intent().putExtra("id", "n1").putExtra("remarks", "local v2ray").putExtra("address", "127.0.0.1")
            .putExtra("port", port).putExtra("userId", UUID).putExtra("security", security)
            .putExtra("sni", if (security == "none") "" else SNI).putExtra("host", "").putExtra("path", path)

    /**
     * Flags 0 and startId 1. The wait keeps the test from connecting before the proxy is
     * listening.
     */
    private fun startService(intent: Intent) {
        service = Robolectric.buildService(GalvoNexService::class.java, intent).create().startCommand(0, 1)
        awaitListening(GalvoNexConfig.LOCAL_PORT)
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    /**
     * The ten-second read timeout makes a stalled proxy fail the test instead of hanging it.
     */
    private fun proxyClient() = Socket("127.0.0.1", GalvoNexConfig.LOCAL_PORT).apply { soTimeout = 10_000 }

    /** Greets the proxy as a SOCKS5 client and asks for [cmd] to [port]; returns the reply code, or -1 when closed. */
    private fun socks5Request(client: Socket, cmd: Int, port: Int = echo.localPort): Int {
        val out = client.getOutputStream()
        val ins = DataInputStream(client.getInputStream())
        // Version 5, one method, and method 0 (no authentication); the reply's second byte must
        // choose method 0.
        out.write(byteArrayOf(5, 1, 0))
        assertEquals(0, ByteArray(2).also { ins.readFully(it) }[1].toInt())
        out.write(byteArrayOf(5, cmd.toByte(), 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        if (ins.read() == -1) return -1
        // An IPv4 reply is ten bytes; after the version byte, the first of the remaining nine is
        // the reply code.
        return ByteArray(9).also { ins.readFully(it) }[0].toInt()
    }

    private fun assertRoundTrip(client: Socket) {
        val message = "through the tunnel".toByteArray()
        client.getOutputStream().write(message)
        // readFully waits for every byte, since the echo may send them back in several pieces.
        val back = ByteArray(message.size).also { DataInputStream(client.getInputStream()).readFully(it) }
        assertArrayEquals(message, back)
    }

    @Test
    fun socks5ClientReachesTheTargetThroughV2ray() {
        startService(nodeIntent())
        proxyClient().use {
            // Command 1 is CONNECT, and code 0 means success.
            assertEquals(0, socks5Request(it, 1))
            assertRoundTrip(it)
        }
        // A target that sends and closes: the client gets its bytes, then the end of the stream.
        proxyClient().use {
            assertEquals(0, socks5Request(it, 1, closer.localPort))
            // readBytes returns only at the end of the stream, so the proxy has to close the
            // client after the target closes.
            assertEquals("bye", String(it.getInputStream().readBytes()))
        }
    }

    @Test
    fun httpConnectClientReachesTheTargetThroughV2ray() {
        startService(nodeIntent())
        proxyClient().use {
            val target = "127.0.0.1:${echo.localPort}"
            it.getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
            val reply = "HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()
            // The reply must be exactly this status line followed by a blank line, with no
            // headers.
            assertArrayEquals(reply, ByteArray(reply.size).also { b -> DataInputStream(it.getInputStream()).readFully(b) })
            assertRoundTrip(it)
        }
    }

    @Test
    fun tlsUpstreamWithSniCarriesTheTunnel() {
        // Made here, not before the class: only inside a test does Robolectric serve TLS through
        // Conscrypt, as a device does.
        val lines = JSONObject(cert).getJSONArray("certificate")
        // Joins the JSON array of certificate lines back into PEM text.
        val pem = (0 until lines.length()).joinToString("\n") { lines.getString(it) }
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        trust.setCertificateEntry("upstream", CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem.toByteArray())))
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        // Sets the process-wide default SSL context so that default TLS clients trust only this
        // self-made certificate.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })

        startService(nodeIntent(port = tlsPort, security = "tls"))
        proxyClient().use {
            assertEquals(0, socks5Request(it, 1))
            assertRoundTrip(it)
        }

        // The same trusted certificate, but for another name than the SNI: the client is closed.
        service!!.get().onStartCommand(nodeIntent(port = tlsPort, security = "tls").putExtra("sni", "other.test"), 0, 2)
        awaitListening(GalvoNexConfig.LOCAL_PORT)
        proxyClient().use { assertEquals(-1, socks5Request(it, 1)) }
    }

    @Test
    fun unsupportedCommandAndRefusedUpgradeAreAnsweredAsTheCodeChecks() {
        startService(nodeIntent())
        // Command 2 is BIND, which the proxy answers with 7, "command not supported".
        proxyClient().use { assertEquals(7, socks5Request(it, 2)) }

        // A new start command replaces the running server with one for a node whose path v2ray refuses.
        service!!.get().onStartCommand(nodeIntent(path = "/wrong"), 0, 2)
        awaitListening(GalvoNexConfig.LOCAL_PORT)
        proxyClient().use { assertEquals(-1, socks5Request(it, 1)) }
    }

    @Test
    fun destroyingTheServiceStopsTheListening() {
        startService(nodeIntent())
        // Cleared so that destroyService does not destroy the service a second time.
        service!!.destroy()
        service = null

        // Once destroyed, nothing listens on the local port, so connecting is refused.
        assertThrows(ConnectException::class.java) { proxyClient() }
    }
}

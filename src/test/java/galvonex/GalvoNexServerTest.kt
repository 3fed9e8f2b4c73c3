/*
 * Checks GalvoNexServer's pieces without a network: the VLESS request header it builds from a
 * node, the WebSocket frames it writes and reads back, and how updateFromConfig and
 * resetCredentials set and clear its settings.
 */
package galvonex

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalvoNexServerTest {

    /**
     * The default userId's sixteen bytes run 0x00, 0x11, 0x22 … 0xff, which the header test
     * rebuilds by index.
     */
    private fun node(security: String = "tls", userId: String = "00112233-4455-6677-8899-aabbccddeeff") =
        NodeConfig("n1", "test node", "127.0.0.1", 8443, userId, security, "sni.test", "ws.test", "/ws")

    @Test
    fun vlessHeaderCarriesTheNodesUuidAndTheTarget() {
        val server = GalvoNexServer()
        server.updateFromConfig(node())

        // 0x1F90 is port 8080, so the header must carry the bytes 0x1F then 0x90.
        val header = server.buildVlessHeader("example.test", 0x1F90)

        val uuid = ByteArray(16) { (it * 0x11).toByte() }
        // Expected layout: a zero byte, the UUID, a zero, a 1, the big-endian port, a 2, the
        // name's length (12 for "example.test"), then the name's bytes.
        val expected = byteArrayOf(0) + uuid + byteArrayOf(0, 1, 0x1F, 0x90.toByte(), 2, 12) +
            "example.test".toByteArray()
        assertArrayEquals(expected, header)
    }

    @Test
    fun framesWrittenByTheServerAreMaskedAndReadBack() {
        val server = GalvoNexServer()
        // Five bytes fit the 7-bit length field; 300 needs the 16-bit extended length.
        for (size in listOf(5, 300)) {
            val payload = ByteArray(size) { it.toByte() }
            val out = ByteArrayOutputStream()
            server.writeWsFrame(out, payload)
            val frame = out.toByteArray()

            // 0x82 is FIN plus the binary opcode.
            assertEquals(0x82, frame[0].toInt() and 0xFF)
            if (size <= 125) {
                assertEquals(0x80 or size, frame[1].toInt() and 0xFF)
            } else {
                // 0xFE is the mask bit plus 126, the marker for a two-byte length that follows.
                assertEquals(0xFE, frame[1].toInt() and 0xFF)
                // For 300 those two bytes are 0x01 and 0x2C.
                assertEquals(size, ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF))
            }
            assertFalse(frame.copyOfRange(frame.size - size, frame.size).contentEquals(payload))
            // readWsFrame must strip the mask and give back the original payload.
            assertArrayEquals(payload, server.readWsFrame(ByteArrayInputStream(frame)))
        }
    }

    @Test
    fun onlySecurityNoneTurnsTlsOffAndResetUndoesTheConfiguration() {
        val server = GalvoNexServer()
        server.updateFromConfig(node(security = "none"))
        assertFalse(server.useTls)
        // An empty security string still means TLS; only "none" turns it off.
        server.updateFromConfig(node(security = ""))
        assertTrue(server.useTls)
        server.updateFromConfig(node(security = "none"))

        server.resetCredentials()

        assertFalse(server.isConfigured())
        assertEquals(0, server.getUserUUID().size)
        assertEquals("", server.host)
        assertEquals(0, server.port)
        assertTrue(server.useTls)
        // With the settings cleared, a malformed userId still makes updateFromConfig throw.
        assertThrows(IllegalArgumentException::class.java) { server.updateFromConfig(node(userId = "not-a-uuid")) }
    }
}

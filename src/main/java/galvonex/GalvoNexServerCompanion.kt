package galvonex

import java.nio.ByteBuffer
import java.util.UUID

object GalvoNexServerCompanion {

    /**
     * Gives the 16 raw bytes of a UUID string: 00112233-4455-6677-8899-aabbccddeeff becomes 00 11
     * 22 … ee ff.
     */
    fun parseUUID(uuidString: String): ByteArray {
        // Throws IllegalArgumentException for a malformed UUID string, so updateFromConfig
        // throws it.
        val uuidObj = UUID.fromString(uuidString)
        val bytes = ByteArray(16)
        val bbuf = ByteBuffer.wrap(bytes)
        // ByteBuffer is big-endian by default, so the UUID's 16 bytes keep their textual
        // order.
        bbuf.putLong(uuidObj.mostSignificantBits)
        bbuf.putLong(uuidObj.leastSignificantBits)
        return bytes
    }
}

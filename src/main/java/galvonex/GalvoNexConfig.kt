package galvonex

/**
 * The tests connect to this same constant, so changing it moves them too.
 */
object GalvoNexConfig {
    /** The loopback port that the local proxy listens on. */
    const val LOCAL_PORT = 10808
}

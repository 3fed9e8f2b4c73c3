package galvonex

/** One upstream node: where the VLESS server is and how to reach it. */
data class NodeConfig(
    val id: String,
    val remarks: String,
    val address: String,
    val port: Int,
    val userId: String,
    val security: String,
    val sni: String,
    val host: String,
    val path: String
)

package app.evrolin

import kotlinx.serialization.Serializable

/**
 * The SIP registration credentials of a softphone line.
 */
@Serializable
data class LineCredentials(
    val lineId: String,
    val domain: String,
    val port: Int? = null,
    val transport: String = "UDP",
    val username: String,
    val authUsername: String? = null,
    val displayName: String? = null,
    val password: String,
)

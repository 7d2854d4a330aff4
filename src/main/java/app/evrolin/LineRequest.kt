/*
 * Holds a line's settings for serialization; only name, domain and username lack defaults.
 */
package app.evrolin

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills absent fields from their defaults, so transport
 * becomes "UDP" and the others null.
 */
@Serializable
data class LineRequest(
    val name: String,
    val domain: String,
    val port: Int? = null,
    val transport: String = "UDP",
    val username: String,
    val authUsername: String? = null,
    val password: String? = null,
    val displayName: String? = null,
    val phoneNumber: String? = null,
    val bundledMinutes: Int? = null,
    val defaultLine: Boolean? = null,
    val version: Int? = null,
)

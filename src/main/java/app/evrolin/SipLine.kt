package app.evrolin

import kotlinx.serialization.Serializable

/**
 * A configured SIP account.
 *
 * The SIP password is not a field of this type. [hasSecret] tells whether a
 * password is stored for this line, and [version] is its revision number.
 */
@Serializable
data class SipLine(
    val id: String,
    val name: String,
    /** SIP domain. */
    val domain: String,
    /** Port. null = not set. */
    val port: Int? = null,
    /** Transport name, "UDP" by default. */
    val transport: String = "UDP",
    /** The SIP username. */
    val username: String,
    /** Optional distinct authentication username. */
    val authUsername: String? = null,
    /** The display name. */
    val displayName: String? = null,
    /** The line's phone number. */
    val phoneNumber: String? = null,
    /** Bundled minutes, if known. */
    val bundledMinutes: Int? = null,
    /** Whether this is the default line. */
    val defaultLine: Boolean = false,
    /** True once a password is stored for this line. */
    val hasSecret: Boolean = false,
    /** Revision number of this line. */
    val version: Int = 0,
)

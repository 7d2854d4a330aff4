/*
 * Describes a user profile that kotlinx.serialization can encode and decode.
 */
package app.evrolin

import kotlinx.serialization.Serializable

/**
 * Only version has a default, so decoding succeeds without it and yields 0.
 */
@Serializable
data class Profile(
    val id: String,
    val fullName: String,
    val email: String,
    val version: Int = 0,
)

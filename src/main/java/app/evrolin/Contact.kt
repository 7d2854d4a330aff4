/*
 * Holds one contact as a serializable record whose note, favourite flag and version have defaults.
 */
package app.evrolin

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing field that has a default takes that default.
 */
@Serializable
data class Contact(
    val id: String,
    val fullName: String,
    val phoneNumber: String,
    val note: String? = null,
    val favourite: Boolean = false,
    val version: Int = 0
)

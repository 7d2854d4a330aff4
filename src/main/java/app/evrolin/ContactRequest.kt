/*
 * Serializable contact payload; omitted note, favourite and version fields decode to their
 * defaults.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class ContactRequest(
    val fullName: String,
    val phoneNumber: String,
    val note: String? = null,
    val favourite: Boolean = false,
    val version: Int? = null
)

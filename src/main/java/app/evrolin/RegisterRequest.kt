/*
 * Holds a full name, email and password that kotlinx.serialization can encode and decode.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val fullName: String, val email: String, val password: String)

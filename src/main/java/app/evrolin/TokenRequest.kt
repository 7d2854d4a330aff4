/*
 * Serializable request body that carries only a refresh token string.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(val refreshToken: String)

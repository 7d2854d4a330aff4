/*
 * Serializable bundle pairing an access token and a refresh token with the user's Profile.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(val accessToken: String, val refreshToken: String, val user: Profile)

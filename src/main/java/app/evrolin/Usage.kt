/*
 * Serializable record of outgoing call usage; counts default to zero, and the two nullable minute
 * fields default to null.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val monthStart: String,
    val outgoingCalls: Int = 0,
    val outgoingSeconds: Long = 0,
    val billedMinutes: Long = 0,
    val bundledMinutes: Int? = null,
    val remainingMinutes: Long? = null
)

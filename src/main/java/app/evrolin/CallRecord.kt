/*
 * Holds one serializable call entry and derives its display title from available names.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class CallRecord(
    val id: String,
    val direction: String,
    val outcome: String,
    val remoteNumber: String,
    val remoteName: String? = null,
    val contactName: String? = null,
    val startedAt: String,
    val durationSeconds: Int = 0
) {
    /**
     * Prefers contact name, then remote name, finally the always-present number.
     */
    val title get() = contactName ?: remoteName ?: remoteNumber
}

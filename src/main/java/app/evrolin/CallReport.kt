package app.evrolin

import kotlinx.serialization.Serializable

// CallReport — one call's outcome.
@Serializable
data class CallReport(
    val deviceCallId: String,
    val lineId: String? = null,
    val direction: String,
    val outcome: String,
    val remoteNumber: String,
    val remoteName: String? = null,
    val startedAt: String,
    val answeredAt: String? = null,
    val endedAt: String? = null,
    val durationSeconds: Int = 0,
)

package app.evrolin

import kotlinx.serialization.Serializable

/**
 * One page of the call log. [rows] is the page of records; [total] the record
 * count.
 */
@Serializable
data class CallPage(
    val rows: List<CallRecord> = emptyList(),
    val total: Int = 0,
)

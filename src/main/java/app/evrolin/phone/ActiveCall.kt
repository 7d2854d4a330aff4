/*
 * Immutable snapshot of one call: party, direction, phase and connection time.
 */
package app.evrolin.phone

data class ActiveCall(
    val id: String,
    val number: String,
    val name: String?,
    val incoming: Boolean,
    val phase: CallPhase,
    val connectedAt: Long?
)

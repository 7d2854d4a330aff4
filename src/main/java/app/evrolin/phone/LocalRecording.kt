package app.evrolin.phone

import kotlinx.serialization.Serializable

/** One call recorded on this phone, as kept in the recordings index. */
@Serializable
data class LocalRecording(
    val deviceCallId: String,
    val direction: String,
    val remoteNumber: String,
    val remoteName: String? = null,
    val startedAt: String,
    val durationSeconds: Int = 0,
    /** The Drive copy's file id, once backed up. */
    val driveFileId: String? = null,
) {
    val backedUp: Boolean get() = driveFileId != null
}

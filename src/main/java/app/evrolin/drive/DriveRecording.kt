package app.evrolin.drive

/** An archived call recording. */
data class DriveRecording(
    val id: String,
    val deviceCallId: String,
    val direction: String,
    val remoteNumber: String,
    val remoteName: String?,
    val startedAt: String,
    val durationSeconds: Int,
)

package app.evrolin.ui

import app.evrolin.drive.DriveRecording
import app.evrolin.phone.LocalRecording

/** One line of the unified list — what a call looks like whichever tier(s) hold it. Each field prefers
 *  the local copy and falls back to the Drive one. */
internal class Entry(val local: LocalRecording?, val drive: DriveRecording?) {
    /**
     * Both tiers may not be null at once: each !! assumes a Drive copy exists whenever the local
     * one is missing, so Entry(null, null) throws.
     */
    val deviceCallId: String = local?.deviceCallId ?: drive!!.deviceCallId
    val title: String = local?.remoteName ?: drive?.remoteName ?: local?.remoteNumber ?: drive!!.remoteNumber
    val number: String = local?.remoteNumber ?: drive!!.remoteNumber
    val startedAt: String = local?.startedAt ?: drive!!.startedAt
    val seconds: Int = local?.durationSeconds ?: drive!!.durationSeconds
    /**
     * Prefers the Drive record's id, then the id the local copy kept.
     */
    val driveId: String? = drive?.id ?: local?.driveFileId

    /** Where it lives, said in a way a person understands. */
    val place: String = when {
        // Uses driveId, not drive, so a local copy that kept a Drive id counts as in Drive.
        local != null && driveId != null -> "On this phone and in Google Drive"
        local != null -> "On this phone only"
        else -> "In Google Drive"
    }
}

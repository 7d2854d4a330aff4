package app.evrolin.drive

import android.app.PendingIntent

/**
 * Where a Drive authorization request has got to.
 *
 * `NeedsConsent` is not a failure — it is Google Play Services handing us back a
 * consent sheet to show.
 */
sealed interface DriveAccess {
    /**
     * Granted holds the access token that is passed to Drive calls.
     */
    data class Granted(val token: String) : DriveAccess

    data class NeedsConsent(val consent: PendingIntent) : DriveAccess

    data class Failed(val message: String) : DriveAccess
}

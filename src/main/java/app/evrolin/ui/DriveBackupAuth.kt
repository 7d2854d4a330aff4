/*
 * Runs a Google Drive backup from the UI: driveBackupAuth asks GoogleDrive.authorize for access,
 * and a granted token goes to driveBackupFinish, which connects Drive, backs up the recordings and
 * reports the outcome through notify. When consent is needed, only the consent intent is launched
 * and busy is left set, because the launcher's result arrives outside these methods. On the
 * failure path and in the finish coroutine, busy is cleared.
 */
package app.evrolin.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import app.evrolin.drive.DriveAccess
import app.evrolin.drive.DriveException
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.Recordings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Authorise Drive backups — acquire consent if needed, then read the token and back up. */
internal suspend fun driveBackupAuth(
    context: Context,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    notify: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // The result of authorize decides the path, and only the Granted branch goes on to back up
    // from here.
    when (val access = GoogleDrive.authorize(context)) {
        is DriveAccess.Granted -> driveBackupFinish(scope, context, notify, busy, access.token)

        is DriveAccess.NeedsConsent ->
            consent.launch(IntentSenderRequest.Builder(access.consent.intentSender).build())

        is DriveAccess.Failed -> {
            // Failure clears busy at once because no coroutine follows that would clear it.
            busy.value = false
            notify(access.message)
        }
    }
}

/** Connect Drive with the consented [token], back the recordings up, and say so; busy ends either way. */
internal fun driveBackupFinish(
    scope: CoroutineScope,
    context: Context,
    notify: (String) -> Unit,
    busy: MutableState<Boolean>,
    token: String,
) {
    // The work runs in the caller's scope, so this returns immediately, and connect must finish
    // before backUp runs.
    scope.launch {
        try {
            GoogleDrive.connect(context, token)
            Recordings.backUp(context)
            notify("Google Drive connected.")
        } catch (e: DriveException) {
            // A DriveException without a message falls back to this fixed text.
            notify(e.message ?: "Google Drive could not be connected.")
        } finally {
            // This finally runs after success, after a DriveException and after any other
            // exception escapes, so the busy flag never stays stuck.
            busy.value = false
        }
    }
}

package app.evrolin.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import app.evrolin.drive.DriveAccess
import app.evrolin.drive.GoogleDrive

import kotlinx.coroutines.CoroutineScope

/** Authorise Drive backups — acquire consent if needed, then read the token and back up. */
private suspend fun driveBackupAuth(
    context: Context,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    notify: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Only Granted reaches the backup. NeedsConsent just opens the consent screen and returns with
    // busy left set.
    when (val access = GoogleDrive.authorize(context)) {
        is DriveAccess.Granted -> driveBackupFinish(scope, context, notify, busy, access.token)

        is DriveAccess.NeedsConsent ->
            consent.launch(IntentSenderRequest.Builder(access.consent.intentSender).build())

        is DriveAccess.Failed -> {
            // Nothing else runs after a failure, so busy is cleared here before the message shows.
            busy.value = false
            notify(access.message)
        }
    }
}

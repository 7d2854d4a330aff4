/*
 * Turns a Play Services authorization result into a DriveAccess value and resumes the coroutine
 * waiting for it.
 */
package app.evrolin.drive

import com.google.android.gms.auth.api.identity.AuthorizationResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsentResultHandler(
    private val continuation: CancellableContinuation<DriveAccess>,
) : (AuthorizationResult) -> Unit {
    override fun invoke(result: AuthorizationResult) {
        val token = result.accessToken
        val consent = result.pendingIntent
        continuation.resume(
            when {
                // A consent sheet is checked before the token, so a result that carries both still
                // shows the user the sheet first; a result with neither counts as failed.
                result.hasResolution() && consent != null -> DriveAccess.NeedsConsent(consent)
                token != null -> DriveAccess.Granted(token)
                else -> DriveAccess.Failed("Google did not grant access to Drive.")
            },
        )
    }
}

/*
 * Ends a suspended Drive authorization as DriveAccess.Failed when the Play Services task fails,
 * using GoogleDrive.explain to turn the exception into text.
 */
package app.evrolin.drive

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsentFailureListener(
    private val continuation: CancellableContinuation<DriveAccess>,
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        continuation.resume(DriveAccess.Failed(GoogleDrive.explain(error)))
    }
}

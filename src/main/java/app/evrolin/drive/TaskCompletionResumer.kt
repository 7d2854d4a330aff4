/*
 * Resumes a waiting coroutine with Unit once a Play Services task completes. This happens whether
 * the task succeeded, failed or was cancelled.
 */
package app.evrolin.drive

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TaskCompletionResumer<T>(
    private val continuation: CancellableContinuation<Unit>,
) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        continuation.resume(Unit)
    }
}

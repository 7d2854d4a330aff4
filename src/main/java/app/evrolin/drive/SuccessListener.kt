/*
 * Lets a Kotlin lambda act as a Play Services success listener.
 */
package app.evrolin.drive

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListener<T>(
    private val block: (T) -> Unit,
) : OnSuccessListener<T> {
    override fun onSuccess(value: T) = block(value)
}

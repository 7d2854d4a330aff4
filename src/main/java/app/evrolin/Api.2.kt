package app.evrolin

/**
 * Run a backend call, returning the [ApiException] message on failure (or null
 * on success).
 */
suspend fun attempt(block: suspend () -> Unit): String? {
    // Only ApiException is caught; any other exception still propagates to the caller.
    return try {
        block()
        null
    } catch (e: ApiException) {
        e.message
    }
}

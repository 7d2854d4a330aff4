/*
 * Passes the given token to the block through GoogleDrive.attempt and returns the block's result.
 */
package app.evrolin.drive

internal suspend fun <T> attemptWith(block: (String) -> T, token: String): T = GoogleDrive.attempt(block, token)

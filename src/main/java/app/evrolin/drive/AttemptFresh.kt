package app.evrolin.drive

// Second attempt, made with a fresh token.
internal suspend fun <T> attemptFresh(block: (String) -> T, fresh: String): T = GoogleDrive.attempt(block, fresh)

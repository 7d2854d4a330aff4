package app.evrolin

/** Build facts that an Android Gradle build would generate; this Maven build writes them here. */
object BuildConfig {
    const val DEBUG = false
}

package app.evrolin

import android.app.Application

/** Process-wide setup. Runs before any Activity or Service exists. */
class HelloApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Sets lateinit Hello.api before any Activity or Service can read it.
        Hello.init(this)
    }
}

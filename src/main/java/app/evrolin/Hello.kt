package app.evrolin

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.CallReports
import app.evrolin.phone.LineStore
import app.evrolin.phone.Phone
import app.evrolin.phone.PhoneService
import app.evrolin.phone.RecordingSettings
import app.evrolin.phone.Recordings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide singletons and the line/phone lifecycle wiring. [init] runs once at
 * process start; [syncLine] runs whenever the server's line picture may have
 * changed.
 */
object Hello {
    lateinit var api: Api
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate skips
     * re-dispatch when already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The line known from the server. Null before a sync, after sign-out, or when there is no line. */
    var line by mutableStateOf<SipLine?>(null)
        private set

    /** Becomes true after the line list has been fetched, so the UI can tell
     *  "no line" apart from "not asked yet". */
    var lineLoaded by mutableStateOf(false)
        private set

    fun init(context: Context) {
        // A repeat call returns here, so settings are loaded only once per process.
        if (::api.isInitialized) return
        api = Api(context.applicationContext.getSharedPreferences("hello_session", Context.MODE_PRIVATE))
        RecordingSettings.load(context)
        GoogleDrive.load(context)
    }

    /**
     * Fetch the default line; if it has stored credentials, fetch the password
     * and bring up the phone. If no line, a line with no password, or the fetch
     * is refused with no_password, remove any credentials and stop the phone.
     */
    suspend fun syncLine(context: Context) {
        val app = context.applicationContext
        val lines = api.call<List<SipLine>>("GET", "/api/lines")
        // Prefers the default line, else the first; an empty list gives null.
        val selected = lines.firstOrNull { it.defaultLine } ?: lines.firstOrNull()
        line = selected
        // Set before the credentials fetch, so a failure there still leaves it true.
        lineLoaded = true

        val credentials = selected
            ?.takeIf { it.hasSecret }
            ?.let {
                try {
                    api.call<LineCredentials>("GET", "/api/lines/${it.id}/credentials")
                } catch (error: ApiException) {
                    // no_password: the server has nothing to give — not an error.
                    if (error.code != "no_password") throw error
                    null
                }
            }

        // Reached with no line, no secret, or no_password; any other error has already thrown,
        // leaving the phone as it was.
        if (credentials == null) {
            LineStore.clear(app)
            Phone.unregister()
            PhoneService.stop(app)
            return
        }

        LineStore.save(app, credentials)
        Phone.start(app)
        Phone.configure(credentials)
        PhoneService.start(app)
        CallReports.flush(app)
        Recordings.backUp(app)
    }

    /** Shut down the phone, stop the service, wipe local line credentials and the
     *  unsent-reports queue, then log out. */
    suspend fun signOut(context: Context) {
        val app = context.applicationContext
        Phone.shutdown()
        PhoneService.stop(app)
        LineStore.clear(app)
        CallReports.clear(app)
        // If logout throws, the local wipe has already happened but line and lineLoaded keep their
        // values.
        api.logout()
        line = null
        lineLoaded = false
    }
}

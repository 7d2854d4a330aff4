package app.evrolin.phone

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The "Record every call" setting, kept across restarts. */
object RecordingSettings {
    private const val FILE = "hello_recording"
    private const val KEY = "record_every_call"

    var recordEveryCall by mutableStateOf(false)
        private set

    fun load(context: Context) {
        recordEveryCall = prefs(context).getBoolean(KEY, false)
    }

    fun changeRecordEveryCall(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY, on).apply()
        recordEveryCall = on
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}

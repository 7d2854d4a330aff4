/*
 * Holds a single LineCredentials as a serialized string under one key in private preferences, so
 * each save replaces the last and clear removes it.
 */
package app.evrolin.phone

import android.content.Context
import app.evrolin.LineCredentials

/// Keeps this device's line credentials across process restarts.
object LineStore {
    private const val FILE = "hello_line"
    private const val KEY = "credentials"

    fun save(context: Context, credentials: LineCredentials) {
        prefs(context).edit().putString(KEY, storeJson.encodeToString(LineCredentials.serializer(), credentials)).apply()
    }

    fun load(context: Context): LineCredentials? {
        val raw = prefs(context).getString(KEY, null) ?: return null
        // A stored value that no longer decodes gives null instead of throwing, so callers see it
        // the same as nothing saved.
        return runCatching { storeJson.decodeFromString(LineCredentials.serializer(), raw) }.getOrNull()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}

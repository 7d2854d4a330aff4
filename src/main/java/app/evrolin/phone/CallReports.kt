package app.evrolin.phone

import android.content.Context
import app.evrolin.ApiException
import app.evrolin.CallRecord
import app.evrolin.CallReport
import app.evrolin.Hello
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/// Call reports waiting to reach the server.
///
/// Never drops an unsent report on a transient failure — only on a 4xx other than 401.
object CallReports {
    private const val FILE = "hello_call_reports"
    private const val KEY = "pending"

    private const val MAX_PENDING = 200

    private val serializer = ListSerializer(CallReport.serializer())

    /// Every flush holds this, so two callers can never both read the pending list and post
    /// duplicates.
    private val sending = Mutex()

    /// Queue a report, keeping only the newest `MAX_PENDING`, and immediately try to send it.
    fun add(context: Context, report: CallReport) {
        // Once 200 are queued, a new report drops the oldest. So 200 queued plus 1 new leaves
        // entries 2 through 201.
        write(context, (read(context) + report).takeLast(MAX_PENDING))
        flush(context)
    }

    /// Try to deliver everything queued. Safe to call often; a no-op when nothing is queued.
    /// Reports leave in queue order and are removed only once the server has answered.
    fun flush(context: Context) {
        // The launched coroutine outlives this call, so it keeps the application context rather
        // than the caller's.
        val appContext = context.applicationContext
        Hello.scope.launch {
            sending.withLock {
                for (report in read(appContext)) {
                    val done = try {
                        val body = Hello.api.json.encodeToString(CallReport.serializer(), report)
                        (Hello.api.call("POST", "/api/calls", body)
                            ?: throw ApiException("The server sent an empty reply.", 0, "empty_reply"))
                            .let { Hello.api.json.decodeFromString(CallRecord.serializer(), it) }
                        true
                    } catch (e: ApiException) {
                        // A 4xx other than 401 is the server rejecting the report itself —
                        // resending can't help. Everything else (5xx, offline) may succeed later.
                        e.status in 400..499 && e.status != 401
                    }

                    // A report that isn't done stays queued, and the loop goes on to the next one.
                    if (done) {
                        // Re-read rather than reuse the loop's list, because `add` may queue
                        // reports while this one posts. Filtering by `deviceCallId` keeps those.
                        write(appContext, read(appContext).filter { it.deviceCallId != report.deviceCallId })
                        Phone.historyChanged()
                    }
                }
            }
        }
    }

    /// Drop everything queued.
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun read(context: Context): List<CallReport> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // Stored text that no longer decodes reads as an empty queue, and the next write replaces
        // it.
        return runCatching { storeJson.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    private fun write(context: Context, reports: List<CallReport>) {
        prefs(context).edit().putString(KEY, storeJson.encodeToString(serializer, reports)).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}

package app.evrolin.phone

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evrolin.Hello
import app.evrolin.drive.DriveException
import app.evrolin.drive.DriveRecording
import app.evrolin.drive.GoogleDrive
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Call recordings stored on this phone, per signed-in account: a WAV file per call plus
 * an `index.json` describing them. [backUp] uploads whatever isn't on Drive yet, when
 * Drive is connected.
 */
object Recordings {
    private const val INDEX = "index.json"
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val serializer = ListSerializer(LocalRecording.serializer())

    /** Only one backup pass at a time. */
    private val backingUp = Mutex()

    /** Bumped on every write, so a screen that reads the disk can be told to re-read it. */
    var version by mutableIntStateOf(0)
        private set

    /** The message of the last failed upload, or null. */
    var backupProblem by mutableStateOf<String?>(null)
        private set

    /** The recording on this phone, if there is one. */
    fun fileFor(context: Context, deviceCallId: String): File? =
        dir(context)?.let { File(it, "$deviceCallId.wav") }

    /** Everything we have a file for, newest first. Never a stale index entry — a file is truth. */
    fun list(context: Context): List<LocalRecording> {
        val dir = dir(context) ?: return emptyList()
        val index = File(dir, INDEX)
        if (!index.isFile) return emptyList()
        // An unreadable index reads as empty; the next write then replaces it with only the new
        // entries.
        val all = runCatching { json.decodeFromString(serializer, index.readText()) }
            .getOrElse { return emptyList() }
        return all.filter { File(dir, "${it.deviceCallId}.wav").isFile }
            .sortedByDescending { it.startedAt }
    }

    /** Save a recording in the index, replacing any entry for the same call, then try to back it up. */
    fun add(context: Context, recording: LocalRecording) {
        // Keeps at most one entry per deviceCallId.
        write(context, list(context).filterNot { it.deviceCallId == recording.deviceCallId } + recording)
        backUp(context) // A no-op if Drive isn't connected.
    }

    /**
     * Adopt a recording that exists on **Drive but not on this phone**: adds an index
     * entry for it, carrying its Drive file id.
     */
    fun adopt(context: Context, drive: DriveRecording) {
        write(context, list(context).filterNot { it.deviceCallId == drive.deviceCallId } +
            LocalRecording(
                drive.deviceCallId,
                drive.direction,
                drive.remoteNumber,
                drive.remoteName,
                drive.startedAt,
                drive.durationSeconds,
                drive.id,
            ))
    }

    /** Delete the file on this phone and its index entry. */
    fun remove(context: Context, deviceCallId: String) {
        fileFor(context, deviceCallId)?.delete()
        write(context, list(context).filterNot { it.deviceCallId == deviceCallId })
    }

    /** Clears the Drive file id of every recording — those ids only mean something in one Google account. */
    fun forgetDriveCopies(context: Context) {
        write(context, list(context).map { it.copy(driveFileId = null) })
    }

    /** Upload whatever isn't on Drive yet, oldest first. Does nothing when Drive isn't connected. */
    fun backUp(context: Context) {
        if (!GoogleDrive.connected) return
        // The coroutine can outlive an Activity, so it keeps only the application context.
        val appContext = context.applicationContext
        Hello.scope.launch {
            // lock() suspends instead of skipping, so a backUp call made during a pass runs its
            // own pass afterwards and sees anything added since.
            backingUp.lock()
            try {
                // Cleared at the start of each pass, so an earlier failure's message goes away
                // once a new pass begins.
                backupProblem = null
                for (recording in list(appContext).filter { !it.backedUp }.sortedBy { it.startedAt }) {
                    // Null only when no user is signed in any more, so the pass stops.
                    val file = fileFor(appContext, recording.deviceCallId) ?: break
                    try {
                        val id = GoogleDrive.upload(appContext, recording, file)
                        // Re-reads the index after the upload instead of reusing the list from the
                        // loop, so entries added or removed while the upload ran are kept.
                        write(appContext, list(appContext).map {
                            if (it.deviceCallId == recording.deviceCallId) it.copy(driveFileId = id) else it
                        })
                    } catch (e: DriveException) {
                        // Stop at the first failure and keep its message in backupProblem.
                        backupProblem = e.message
                        break
                    }
                }
            } finally {
                backingUp.unlock()
            }
        }
    }

    /** Rewrites the index and bumps [version]. */
    private fun write(context: Context, recordings: List<LocalRecording>) {
        val dir = dir(context) ?: return
        File(dir, INDEX).writeText(json.encodeToString(serializer, recordings))
        // Not reached when there is no directory, so nothing is written and version stays the
        // same.
        version++
    }

    /** Per account. No signed-in user, or an id that isn't only letters and digits → no directory. */
    private fun dir(context: Context): File? {
        // The id becomes a path segment; letters and digits alone cannot form "/" or "..", and an
        // empty id would put files straight into "recordings/".
        val user = Hello.api.user?.id?.takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) } ?: return null
        return File(context.applicationContext.filesDir, "recordings/$user").apply { mkdirs() }
    }
}

/*
 * Backs call recordings up to Google Drive through its REST API, using OkHttp for the requests and
 * Google Identity authorization for the tokens. load copies the saved connection into Compose
 * state. authorize returns either a token or a consent intent, and consentToken reads the token
 * once that intent has run. connect then checks the token, saves the account e-mail and marks the
 * device as connected. The file operations (upload, list, download, trash) each get a token
 * through accessToken and run inside call, which on a 401 clears the token, authorizes again and
 * retries once. One preferences file holds the connected flag, the account and the cached folder
 * id.
 */
package app.evrolin.drive

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evrolin.phone.LocalRecording
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Backs recordings up to the user's own Google Drive.
 *
 * The scope is the narrow `drive.file`: only the folder and the files this app created can be
 * read or written.
 */
object GoogleDrive {

    /**
     * This name is used both to create the folder and to search for it, so a folder with this name
     * and type that the app can see is reused instead of a new one being made.
     */
    private const val FOLDER_NAME = "EvroLin recordings"
    private const val FOLDER_TYPE = "application/vnd.google-apps.folder"
    /**
     * The preferences file holds the keys "connected", "account" and "folder".
     */
    private const val PREFS = "hello_drive"
    private const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    /** Where Drive's REST API answers: a setting, so that runs and tests can point it elsewhere. */
    var server = "https://www.googleapis.com"

    /**
     * These are getters, so a change to server applies to every later request.
     */
    private val API get() = "$server/drive/v3"
    private val UPLOAD get() = "$server/upload/drive/v3/files"

    /**
     * ignoreUnknownKeys lets Drive's answers, which carry more fields than the small models below,
     * decode without error.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every request. Connecting may take up to 15 s, and a read or write may
     * stall up to 60 s between bytes, not 60 s for the whole transfer.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Whether this device is currently backing up to Drive. */
    var connected by mutableStateOf(false)
        private set

    /**
     * The e-mail that connect fetched from Drive's about endpoint. It is null when Drive did not
     * return one or after disconnect.
     */
    var account by mutableStateOf<String?>(null)
        private set

    /**
     * Hours and minutes are joined by a dot, and the result becomes the start of an upload's file
     * name.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm")

    /** Reflect what is on disk into state. */
    fun load(context: Context) {
        // load leaves the cached folder id alone. Because accessToken refuses to work while
        // connected is false, run load before any file operation.
        val prefs = prefs(context)
        connected = prefs.getBoolean("connected", false)
        account = prefs.getString("account", null)
    }

    /**
     * Ask for access to Drive: succeeds silently when the user has already consented,
     * otherwise hands back a pending intent to launch.
     */
    suspend fun authorize(context: Context): DriveAccess = suspendCancellableCoroutine { cont ->
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE)))
            .build()

        // The Play services task resumes the coroutine exactly once, from either the success or
        // the failure listener. Cancelling the coroutine does not stop the task.
        Identity.getAuthorizationClient(context).authorize(request)
            .addOnSuccessListener { result ->
                when {
                    // A token takes priority, so a result that has both a token and a resolution
                    // counts as Granted.
                    result.accessToken != null -> cont.resume(DriveAccess.Granted(result.accessToken!!))
                    // The caller launches this pending intent and passes the activity result to
                    // consentToken.
                    result.hasResolution() -> cont.resume(DriveAccess.NeedsConsent(result.pendingIntent!!))
                    else -> cont.resume(DriveAccess.Failed("Google did not grant access to Drive."))
                }
            }
            .addOnFailureListener { e ->
                cont.resume(DriveAccess.Failed(explain(e)))
            }
    }

    /**
     * Read the token out of the activity-result [data] launched for a [DriveAccess.NeedsConsent].
     */
    fun consentToken(context: Context, data: Intent?): String? = try {
        // An ApiException, such as one from a cancelled or failed consent, becomes null instead of
        // a token.
        Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data).accessToken
    } catch (_: ApiException) {
        null
    }

    /**
     * Begin backing up with the [token] the consent gave us, remembering the account's e-mail.
     */
    suspend fun connect(context: Context, token: String) {
        // This runs through call, so an expired token is refreshed once. If the request fails, the
        // exception leaves before anything is saved and the device stays disconnected.
        val about = call(context, token) { fresh ->
            get("$API/about?fields=user(emailAddress)", fresh)
        }
        // If the about answer has no user or no e-mail, account is null, but the device is still
        // marked connected.
        val account = json.decodeFromString<About>(about).user?.emailAddress

        // The values are saved before the in-memory state changes, so a later load gives the same
        // values.
        prefs(context).edit()
            .putBoolean("connected", true)
            .putString("account", account)
            .apply()

        this.account = account
        connected = true
    }

    /** Stop backing up. The recordings already in Drive are untouched. */
    fun disconnect(context: Context) {
        // clear also drops the cached folder id, so after reconnecting, folder searches for the
        // folder by name before it would create one.
        prefs(context).edit().clear().apply()
        connected = false
        account = null
    }

    // -------------------------------------------------------------------------------- files

    /**
     * Copy [file] into the user's Drive folder.
     *
     * Idempotent on [LocalRecording.deviceCallId]: the id is written onto the Drive file as an
     * app property, so a retry finds the first upload instead of writing a second copy.
     */
    suspend fun upload(context: Context, recording: LocalRecording, file: File): String {
        // If Drive is not connected, or consent is needed again, this throws before any request is
        // sent.
        val token = accessToken(context)

        // find runs inside the block, so a retry after a 401 searches again. When a file with this
        // deviceCallId exists, its id is returned and nothing is uploaded.
        return call(context, token) { fresh ->
            find(fresh, recording.deviceCallId) ?: run {
                // folder may itself send requests and may write the folder id to preferences.
                val folder = folder(context, fresh)

                // The body carries only the metadata; Drive hands back a location to upload into.
                val metadata = buildJsonObject {
                    put("name", fileName(recording))
                    put("mimeType", "audio/wav")
                    putJsonArray("parents") { add(folder) }
                    put("appProperties", properties(recording))
                }.toString()

                // This starts a resumable session. The POST carries only the metadata, with the
                // file's type and byte length declared in headers, and the Location header of the
                // answer is the address the bytes are sent to.
                val location = http.newCall(
                    Request.Builder()
                        .url("$UPLOAD?uploadType=resumable&fields=id")
                        .header("Authorization", "Bearer $fresh")
                        .header("X-Upload-Content-Type", "audio/wav")
                        .header("X-Upload-Content-Length", file.length().toString())
                        .post(metadata.toRequestBody(jsonType))
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) throw failure(response.code, response.body!!.string())
                    // A successful answer without a Location header cannot continue, so it becomes
                    // a DriveException.
                    response.header("Location")
                        ?: throw DriveException("Google Drive did not accept the upload.")
                }

                // One PUT with the whole file.
                val created = send(
                    Request.Builder()
                        .url(location)
                        .put(file.asRequestBody("audio/wav".toMediaType()))
                        .build()
                )
                // The PUT goes to the session location without an Authorization header. Because
                // the first URL asked for fields=id, the answer decodes into a DriveFile whose id
                // is returned.
                json.decodeFromString<DriveFile>(created).id
            }
        }
    }

    /** Every recording in the folder, newest first. */
    suspend fun list(context: Context): List<DriveRecording> {
        // This throws at once when Drive is not connected.
        val token = accessToken(context)

        return call(context, token) { fresh ->
            val folder = folder(context, fresh)
            val recordings = ArrayList<DriveRecording>()
            // page is null on the first pass, so no pageToken is sent. Each later pass uses the
            // token from the previous page, and the loop ends when Drive returns none.
            var page: String? = null

            do {
                val url = "$API/files".toHttpUrl().newBuilder()
                    .addQueryParameter("q", "'$folder' in parents and trashed = false")
                    .addQueryParameter("fields", "nextPageToken, files(id, name, appProperties)")
                    .addQueryParameter("pageSize", "500")
                    .apply { if (page != null) addQueryParameter("pageToken", page) }
                    .build()

                val body = get(url.toString(), fresh)
                val parsed = json.decodeFromString<FileList>(body)
                // Files without a deviceCallId app property are left out by toRecording.
                recordings += parsed.files.mapNotNull { it.toRecording() }
                page = parsed.nextPageToken
            } while (page != null)

            // The sort compares startedAt as strings. ISO-8601 instants written in the same UTC
            // form sort by time, and an empty startedAt sorts last.
            recordings.sortedByDescending { it.startedAt }
        }
    }

    /** Download [id] into [into]. */
    suspend fun download(context: Context, id: String, into: File) {
        val token = accessToken(context)

        call(context, token) { fresh ->
            val partial = File(into.parentFile, "${into.name}.part")

            try {
                http.newCall(
                    Request.Builder()
                        .url("$API/files/$id?alt=media")
                        .header("Authorization", "Bearer $fresh")
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) throw failure(response.code, response.body!!.string())
                    partial.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
                }

                // When renameTo returns false, the download is treated as failed, and the catch
                // below deletes the partial file.
                if (!partial.renameTo(into)) {
                    throw DriveException("The downloaded recording could not be kept.")
                }
            } catch (error: Throwable) {
                // The partial file is removed on any failure, including StaleToken, so a retry
                // from call starts from an empty file.
                partial.delete()
                throw error
            }
            // After a successful rename the partial file no longer exists, so this delete does
            // nothing. The empty string gives call a value to return.
            partial.delete()
            ""
        }
    }

    /**
     * Move [id] to the user's Drive *trash*. Not permanent.
     */
    suspend fun trash(context: Context, id: String) {
        // This throws at once when Drive is not connected.
        val token = accessToken(context)

        // The PATCH sets only trashed, and fields=id keeps the answer small. A 404 becomes the "no
        // longer in your Google Drive" message.
        call(context, token) { fresh ->
            send(
                Request.Builder()
                    .url("$API/files/$id?fields=id")
                    .header("Authorization", "Bearer $fresh")
                    .patch("{\"trashed\":true}".toRequestBody(jsonType))
                    .build()
            )
        }
    }

    // -------------------------------------------------------------------------------- tokens

    /** A token that lets us write to Drive; throws when Drive is not connected or needs consent again. */
    private suspend fun accessToken(context: Context): String {
        // needsReconnect marks this error as one that only reconnecting in Settings will clear.
        if (!connected) throw DriveException("Google Drive is not connected.", needsReconnect = true)

        // A NeedsConsent intent cannot be launched from here, so it becomes an error that asks the
        // user to reconnect.
        return when (val access = authorize(context.applicationContext)) {
            is DriveAccess.Granted -> access.token
            is DriveAccess.NeedsConsent ->
                throw DriveException("Google Drive needs to be connected again, in Settings.", needsReconnect = true)
            is DriveAccess.Failed -> throw DriveException(access.message)
        }
    }

    /**
     * Run [block] with a token, and when Google has expired it, throw that one away, get a new
     * one and run again.
     */
    private suspend fun <T> call(context: Context, token: String, block: (String) -> T): T {
        try {
            // Only a StaleToken, which comes from a 401, falls through to the refresh below. Any
            // other exception leaves call unchanged.
            return withContext(Dispatchers.IO) { attempt(block, token) }
        } catch (_: StaleToken) {
            // Clearing the rejected token removes it from the cache, so the next authorize cannot
            // hand back the same expired token. The coroutine resumes whether or not the clearing
            // succeeds.
            suspendCancellableCoroutine<Unit> { cont ->
                Identity.getAuthorizationClient(context.applicationContext)
                    .clearToken(ClearTokenRequest.builder().setToken(token).build())
                    .addOnCompleteListener { cont.resume(Unit) }
            }
        }

        // Any result other than Granted here means the user must reconnect.
        val refreshed = when (val access = authorize(context.applicationContext)) {
            is DriveAccess.Granted -> access.token
            else -> throw DriveException("Google Drive needs to be connected again, in Settings.", needsReconnect = true)
        }

        // This is the second and last attempt: a second 401 is not retried.
        return try {
            withContext(Dispatchers.IO) { attempt(block, refreshed) }
        } catch (_: StaleToken) {
            throw DriveException("Google Drive needs to be connected again, in Settings.", needsReconnect = true)
        }
    }

    /** Run [block], turning network failures into a readable error. */
    internal fun <T> attempt(block: (String) -> T, token: String): T = try {
        // IOExceptions from OkHttp, such as timeouts or no network, become a readable
        // DriveException. StaleToken is not an IOException, so it passes through to call.
        block(token)
    } catch (_: IOException) {
        throw DriveException("Google Drive cannot be reached. Check your connection.")
    }

    // -------------------------------------------------------------------------------- http

    private fun get(url: String, token: String): String = send(
        Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    )

    /**
     * The body is read before the status is checked, so failure can search the error text for
     * Drive's reason.
     */
    private fun send(request: Request): String {
        return http.newCall(request).execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) throw failure(response.code, body)
            body
        }
    }

    /**
     * Example: a 403 whose body mentions storageQuotaExceeded gives the "full" message, a 401
     * gives StaleToken so call can refresh, and a 500 gives "refused the request (500)".
     */
    private fun failure(status: Int, body: String): Exception = when {
        status == 401 -> StaleToken()
        status == 403 && body.contains("storageQuotaExceeded") ->
            DriveException("Your Google Drive is full. Free some space, then back up again.")
        // The Drive API is not enabled for this app's project.
        status == 403 && (body.contains("accessNotConfigured") || body.contains("SERVICE_DISABLED")) ->
            DriveException("Google Drive is not switched on for this app yet.")
        status == 404 ->
            DriveException("That recording is no longer in your Google Drive.")
        else ->
            DriveException("Google Drive refused the request ($status).")
    }

    // -------------------------------------------------------------------------------- folder

    /** The file already written for this call, if any. */
    private fun find(token: String, deviceCallId: String): String? {
        // The search covers every file the app can see, not just the folder, and matches the
        // deviceCallId app property. quote escapes the value so it fits inside the single-quoted
        // query string.
        val url = "$API/files".toHttpUrl().newBuilder()
            .addQueryParameter(
                "q",
                "appProperties has { key='deviceCallId' and value='${quote(deviceCallId)}' } and trashed = false"
            )
            .addQueryParameter("fields", "files(id)")
            .build()

        val files = json.decodeFromString<FileList>(get(url.toString(), token)).files
        // If several files match, the first one Drive lists is used, and an empty list gives null.
        return files.firstOrNull()?.id
    }

    /** The id of the folder we fill, creating it the first time. Remembered until Drive loses it. */
    private fun folder(context: Context, token: String): String {
        val prefs = prefs(context)
        // The id cached by an earlier call, or null after disconnect or on first use.
        val known = prefs.getString("folder", null)

        // It may have been trashed or deleted; check, and otherwise find or make it again.
        if (known != null) {
            // A 401 throws StaleToken so call refreshes the token. Any other failed answer, such
            // as a 404 for a deleted folder, gives null and falls through to the search.
            val alive = http.newCall(
                Request.Builder()
                    .url("$API/files/$known?fields=id,trashed")
                    .header("Authorization", "Bearer $token")
                    .build()
            ).execute().use { response ->
                if (response.code == 401) throw StaleToken()
                if (response.isSuccessful) response.body!!.string() else null
            }

            // The check looks for the raw text with and without a space after the colon instead of
            // parsing the JSON. For example, an answer containing "trashed": true is not reused.
            if (alive != null && !alive.contains("\"trashed\": true") && !alive.contains("\"trashed\":true")) {
                return known
            }
        }

        // Look first: we want exactly one folder, and must not make a twin for a user who
        // disconnected and came back.
        val search = "$API/files".toHttpUrl().newBuilder()
            .addQueryParameter(
                "q",
                "name = '$FOLDER_NAME' and mimeType = '$FOLDER_TYPE' and trashed = false"
            )
            .addQueryParameter("fields", "files(id)")
            .build()

        // If several folders share the name, the first one Drive lists is used.
        val existing = json.decodeFromString<FileList>(get(search.toString(), token)).files.firstOrNull()

        // A folder is created only when the search finds none.
        val id = existing?.id ?: run {
            val created = buildJsonObject {
                put("name", FOLDER_NAME)
                put("mimeType", FOLDER_TYPE)
            }.toString()

            json.decodeFromString<DriveFile>(
                send(
                    Request.Builder()
                        .url("$API/files?fields=id")
                        .header("Authorization", "Bearer $token")
                        .post(created.toRequestBody(jsonType))
                        .build()
                )
            ).id
        }

        // Whichever id was found or created is cached for later calls.
        prefs.edit().putString("folder", id).apply()
        return id
    }

    // -------------------------------------------------------------------------------- naming

    private fun properties(r: LocalRecording): JsonObject = buildJsonObject {
        // Every value is written as a string, so the duration is turned into text here and
        // toRecording parses it back.
        put("deviceCallId", r.deviceCallId)
        put("direction", r.direction)
        // The number is cut to 64 characters and the name to 40.
        put("remoteNumber", r.remoteNumber.take(64))
        // When there is no name, the key is left out, so toRecording reads remoteName back as
        // null.
        r.remoteName?.let { put("remoteName", it.take(40)) }
        put("startedAt", r.startedAt)
        put("durationSeconds", r.durationSeconds.toString())
    }

    private fun DriveFile.toRecording(): DriveRecording? {
        // A file without this key is not treated as a recording and is skipped.
        val deviceCallId = appProperties["deviceCallId"] ?: return null

        // Missing keys get fallbacks: direction becomes "OUTGOING", the number falls back to the
        // file name, startedAt becomes empty, and a missing or non-numeric duration becomes 0.
        return DriveRecording(
            id = id,
            deviceCallId = deviceCallId,
            direction = appProperties["direction"] ?: "OUTGOING",
            remoteNumber = appProperties["remoteNumber"] ?: name.orEmpty(),
            remoteName = appProperties["remoteName"],
            startedAt = appProperties["startedAt"].orEmpty(),
            durationSeconds = appProperties["durationSeconds"]?.toIntOrNull() ?: 0,
        )
    }

    private fun fileName(r: LocalRecording): String {
        // If startedAt does not parse as an Instant, the time part is empty, and trim removes the
        // leading space it would leave.
        val when_ = runCatching {
            Instant.parse(r.startedAt).atZone(ZoneId.systemDefault()).format(stamp)
        }.getOrDefault("")

        // With a name, who is the name followed by the number in brackets, such as "Kim (123)".
        // Without a name, it is just the number.
        val who = r.remoteName?.let { "$it (${r.remoteNumber})" } ?: r.remoteNumber

        // Replace characters that are unsafe in file names.
        return "$when_ $who".trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .take(120) + ".wav"
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes are not doubled. For
     * example, a'b becomes a\'b.
     */
    private fun quote(value: String) = value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * An error that is not an ApiException has no status, so it takes the else branch with no code
     * in the message.
     */
    internal fun explain(error: Exception): String = when ((error as? ApiException)?.statusCode) {
        // The Cloud project or signing key is not set up for this build.
        CommonStatusCodes.DEVELOPER_ERROR -> "Google Drive backup is not set up for this build of the app yet."
        CommonStatusCodes.NETWORK_ERROR -> "Google cannot be reached. Check your connection."
        CommonStatusCodes.CANCELED -> "Connecting Google Drive was cancelled."
        CommonStatusCodes.API_NOT_CONNECTED -> "This phone has no Google Play services, which the Drive backup needs."
        else -> "Google Drive could not be connected" +
            ((error as? ApiException)?.let { " (code ${it.statusCode})" } ?: "") + "."
    }

    /**
     * Using the application context means every caller reads the same preferences file, whatever
     * Context it passes.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // -------------------------------------------------------------------------------- wire models

    private class StaleToken : Exception()

    /**
     * Only user.emailAddress is read from the about answer.
     */
    @Serializable
    private data class About(val user: AboutUser? = null)

    @Serializable
    private data class AboutUser(val emailAddress: String? = null)

    /**
     * id has no default, so an answer without an id fails to decode. A missing appProperties
     * decodes as an empty map.
     */
    @Serializable
    private data class DriveFile(
        val id: String,
        val name: String? = null,
        val appProperties: Map<String, String> = emptyMap(),
    )

    /**
     * An answer without files gives an empty list, and a missing nextPageToken ends the paging in
     * list.
     */
    @Serializable
    private data class FileList(
        val files: List<DriveFile> = emptyList(),
        val nextPageToken: String? = null,
    )
}

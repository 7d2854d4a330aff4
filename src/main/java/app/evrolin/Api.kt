package app.evrolin

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the app's JSON API. Keeps the access/refresh token pair in
 * SharedPreferences, attaches the access token to every call, and transparently refreshes
 * once on a 401 before retrying — so a stale access token is invisible to the screens.
 */
class Api(private val prefs: SharedPreferences) {

    val json = Json {
        ignoreUnknownKeys = true // forward-compatible with server-added fields
        explicitNulls = false     // omit null properties
        // Nulls for non-nullable properties that have defaults, and unknown enum values, fall back
        // to the default.
        coerceInputValues = true
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private var accessToken: String? = prefs.getString(KEY_ACCESS, null)
    private var refreshToken: String? = prefs.getString(KEY_REFRESH, null)
    private val refreshLock = Mutex()

    /** Observable so Compose can react when the session changes. */
    var user by mutableStateOf(loadUser())
        private set

    /** Runtime-configurable base URL. */
    var baseUrl: String
        get() = prefs.getString(KEY_URL, null) ?: "https://api.example"
        set(value) {
            prefs.edit().putString(KEY_URL, value.trim().trimEnd('/')).apply()
        }

    private val jsonType = "application/json".toMediaType()

    // --- auth ----------------------------------------------------------------

    suspend fun login(email: String, password: String) {
        val body = json.encodeToString(LoginRequest(email.trim(), password))
        store(post<TokenPair>("/api/auth/login", body))
    }

    suspend fun register(fullName: String, email: String, password: String) {
        val body = json.encodeToString(RegisterRequest(fullName.trim(), email.trim(), password))
        store(post<TokenPair>("/api/auth/register", body))
    }

    suspend fun logout() {
        // Best-effort: revoke the refresh token server-side, then drop local state regardless.
        refreshToken?.let {
            runCatching { call("POST", "/api/auth/logout", json.encodeToString(TokenRequest(it))) }
        }
        clear()
    }

    private fun store(tokens: TokenPair) {
        accessToken = tokens.accessToken
        refreshToken = tokens.refreshToken
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putString(KEY_USER, json.encodeToString(Profile.serializer(), tokens.user))
            .apply()
        user = tokens.user
    }

    private fun clear() {
        accessToken = null
        refreshToken = null
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_USER).apply()
        user = null
    }

    /**
     * A corrupt stored profile yields a signed-out user instead of a crash.
     */
    private fun loadUser(): Profile? =
        prefs.getString(KEY_USER, null)?.let { runCatching { json.decodeFromString(Profile.serializer(), it) }.getOrNull() }

    // --- typed verbs (callers pass the response @Serializable) ----------------

    inline fun <reified B> encode(body: B): String = json.encodeToString(body)

    suspend inline fun <reified T> get(path: String): T =
        decode(call("GET", path, null))

    suspend inline fun <reified T> post(path: String, body: String? = null): T =
        decode(call("POST", path, body))

    suspend inline fun <reified T> put(path: String, body: String): T =
        decode(call("PUT", path, body))

    /** [call] with the reply decoded as [T]. */
    @JvmName("callAs")
    suspend inline fun <reified T> call(method: String, path: String, body: String? = null): T =
        decode(call(method, path, body))

    suspend fun delete(path: String) {
        call("DELETE", path, null)
    }

    /** Decodes a raw [call] reply; a Unit result needs no body. */
    inline fun <reified T> decode(text: String?): T {
        // Checked before the null check so empty replies, such as a 204, still succeed for Unit
        // callers.
        if (T::class == Unit::class) return Unit as T
        return json.decodeFromString(text ?: throw ApiException("The server sent an empty reply.", 0, "empty_reply"))
    }

    // --- request executor + silent refresh -----------------------------------

    private class Reply(val status: Int, val text: String?)

    suspend fun call(method: String, path: String, body: String?): String? {
        /**
         * Auth calls go out without a token, and a 401 from them is a plain error (e.g. bad
         * credentials) rather than an expiry. Logout is excluded so it still carries the bearer.
         */
        val isAuthCall = path.startsWith("/api/auth/") && path != "/api/auth/logout"
        /**
         * Captured before sending, so refreshSession can tell whether another caller rotated the
         * token meanwhile.
         */
        val sentWith = accessToken
        val first = send(method, path, body, if (isAuthCall) null else sentWith)
        if (first.status != 401 || isAuthCall) return unwrap(first)

        // 401 on a protected call: refresh once (deduped across concurrent callers), then retry.
        val refreshed = refreshSession(sentWith)
        if (!refreshed) {
            clear()
            throw ApiException("Your session has expired. Please sign in again.", 401, "session_expired")
        }
        /**
         * One retry only. A second 401 surfaces through unwrap as an ordinary ApiException.
         */
        return unwrap(send(method, path, body, accessToken))
    }

    /**
     * Refreshes the session at most once even with several in-flight 401s. A re-check under the
     * lock avoids stampeding: if another caller already rotated the access token while we waited,
     * just reuse it rather than spending the refresh token a second time.
     */
    private suspend fun refreshSession(staleAccess: String?): Boolean = refreshLock.withLock {
        // A missing or rotated access token means this caller's 401 is already handled. A null
        // token falls through to a real refresh instead.
        if (accessToken != null && accessToken != staleAccess) return@withLock true
        val refresh = refreshToken ?: return@withLock false
        // An unreachable server counts as a failed refresh, so the caller clears the session.
        val reply = runCatching {
            send("POST", "/api/auth/refresh", json.encodeToString(TokenRequest(refresh)), token = null)
        }.getOrNull() ?: return@withLock false
        if (reply.status in 200..299 && reply.text != null) {
            // A malformed body throws here instead of returning false, so the session is not
            // cleared on that path.
            store(json.decodeFromString(TokenPair.serializer(), reply.text))
            true
        } else false
    }

    private fun unwrap(reply: Reply): String? {
        if (reply.status in 200..299) return reply.text
        // The error body is optional. Without one the message falls back to the status, e.g.
        // "Request failed (503)."
        val err = reply.text?.let { runCatching { json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull() }
        throw ApiException(err?.message ?: "Request failed (${reply.status}).", reply.status, err?.error, err?.fields ?: emptyList())
    }

    private suspend fun send(method: String, path: String, body: String?, token: String?): Reply {
        // GET/DELETE carry no body; a null body maps to an empty request for other verbs.
        val req = if (body != null) body.toRequestBody(jsonType)
        else if (method == "GET" || method == "DELETE") null
        else ByteArray(0).toRequestBody()
        return send(method, path, req, token)
    }

    /** Raw executor; all traffic funnels through here. */
    private suspend fun send(method: String, path: String, body: RequestBody?, token: String?): Reply =
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(baseUrl + path).method(method, body)
                if (token != null) builder.header("Authorization", "Bearer $token")
                // Closing the response frees the connection. An empty body becomes null so decode
                // reports empty_reply.
                http.newCall(builder.build()).execute().use { resp ->
                    Reply(resp.code, resp.body?.string()?.takeIf { it.isNotEmpty() })
                }
            } catch (e: IOException) {
                // Status 0 marks failures that never got an HTTP response.
                throw ApiException("Unable to reach the server at $baseUrl.", 0, "offline")
            } catch (e: IllegalArgumentException) {
                // Raised by a malformed base URL, which the builder rejects.
                throw ApiException("The server address \"$baseUrl\" is not valid.", 0, "bad_url")
            }
        }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER = "user"
        const val KEY_URL = "api_url"
    }
}

/**
 * Run a backend call, returning the [ApiException] message on failure (or null
 * on success).
 */
suspend fun attempt(block: suspend () -> Unit): String? {
    // Only ApiException is caught; any other exception still propagates to the caller.
    return try {
        block()
        null
    } catch (e: ApiException) {
        e.message
    }
}

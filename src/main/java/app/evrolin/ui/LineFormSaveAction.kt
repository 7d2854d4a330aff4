/*
 * Wires the line form's Save button: lineFormSaveAction returns a lambda that forwards every piece
 * of form state to lineFormSave. A save checks the minutes field first. Then, in a coroutine, it
 * builds a LineRequest from the form and the existing line, POSTs a new line or PUTs an existing
 * one, and checks that the reply decodes as a SipLine. After that it clears the password and
 * syncs. busy blocks a second submit while one is running, and failure holds any ApiException
 * raised along the way.
 */
package app.evrolin.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.evrolin.ApiException
import app.evrolin.Hello
import app.evrolin.LineRequest
import app.evrolin.SipLine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** The form sheet's Save action — hands the form's state to [lineFormSave]. */
internal fun lineFormSaveAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    minutes: MutableState<String>,
    minutesError: MutableState<String?>,
    failure: MutableState<ApiException?>,
    line: SipLine?,
    context: Context,
    notify: (String) -> Unit,
    name: MutableState<String>,
    domain: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    phoneNumber: MutableState<String>,
): () -> Unit = {
    lineFormSave(
        scope,
        busy,
        minutes,
        minutesError,
        failure,
        line,
        context,
        notify,
        name,
        domain,
        username,
        password,
        phoneNumber,
    )
}

/** The Save button's work: checks the minutes, sends the line, then syncs it. */
private fun lineFormSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    minutes: MutableState<String>,
    minutesError: MutableState<String?>,
    failure: MutableState<ApiException?>,
    line: SipLine?,
    context: Context,
    notify: (String) -> Unit,
    name: MutableState<String>,
    domain: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    phoneNumber: MutableState<String>,
) {
    // A tap while a save is still running is ignored.
    if (busy.value) return
    val text = minutes.value.trim()
    // -1 marks an entry that is not a whole number.
    val count = if (text.isEmpty()) null else text.toIntOrNull() ?: -1
    // Examples: "" gives null (no minutes), " 30 " gives 30, and "2.5" or "abc" give -1 and this
    // error; typing "-1" itself is also rejected.
    minutesError.value = if (count == -1) {
        "Enter a whole number of minutes, or leave it empty"
    } else {
        null
    }
    // A valid entry has already cleared any earlier error above, so only a bad value stops the
    // save here.
    if (minutesError.value != null) return
    // busy is set and the previous failure cleared before launching; the finally block below
    // resets busy whatever happens.
    busy.value = true
    failure.value = null
    scope.launch {
        try {
            // Fields not on the form come from the existing line. For a new line, port,
            // authUsername and version are null, transport defaults to UDP and displayName to the
            // signed-in user's full name. An empty password and a blank phone number are sent as
            // null.
            val request =
                LineRequest(
                    name = name.value,
                    domain = domain.value,
                    port = line?.port,
                    transport = line?.transport ?: "UDP",
                    username = username.value,
                    authUsername = line?.authUsername,
                    password = password.value.takeIf { it.isNotEmpty() },
                    displayName = line?.displayName ?: Hello.api.user?.fullName,
                    phoneNumber = phoneNumber.value.takeIf { it.isNotBlank() },
                    bundledMinutes = count,
                    version = line?.version,
                )
            val body = Hello.api.json.encodeToString(request)
            val response =
                if (line == null) {
                    // No existing line means a create; otherwise the line is updated at its own
                    // id.
                    Hello.api.call("POST", "/api/lines", body)
                } else {
                    Hello.api.call("PUT", "/api/lines/${line.id}", body)
                }
            // The decoded SipLine is discarded, so decoding only checks the reply's shape, and a
            // null reply becomes an ApiException coded "empty_reply".
            Hello.api.json.decodeFromString<SipLine>(
                response ?: throw ApiException("The server sent an empty reply.", 0, "empty_reply"),
            )
            // The password is cleared only after the server accepted the request, so a failed save
            // keeps it for a retry.
            password.value = ""
            // If syncLine throws an ApiException, the failure is recorded and the "Line saved."
            // notice is skipped.
            Hello.syncLine(context)
            notify("Line saved.")
        } catch (e: ApiException) {
            // An exception other than ApiException is not caught here, though the finally block
            // still resets busy.
            failure.value = e
        } finally {
            busy.value = false
        }
    }
}

package app.evrolin.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.evrolin.ApiException
import app.evrolin.SipLine

import kotlinx.coroutines.CoroutineScope

/** The form sheet's Save action — hands the form's state to [lineFormSave]. */
private fun lineFormSaveAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    minutes: MutableState<String>,
    minutesError: MutableState<String?>,
    failure: MutableState<ApiException?>,
    line: SipLine,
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

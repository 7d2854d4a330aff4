/*
 * Builds the Line tab: the configured SIP line's status and this month's usage, a form to add or
 * edit the line, call recording settings with Google Drive backup, and the signed-in account with
 * sign-out. LineTab reads its data from Hello, Phone, Recordings, RecordingSettings and
 * GoogleDrive, and draws each part inside the Section card helper. While showRecordings is set,
 * the whole tab is replaced by RecordingsScreen until its callback clears the flag. Usage is
 * fetched from the server again whenever the line id or Phone.historyVersion changes. Saving the
 * form goes through lineFormSaveAction, and connecting Drive goes through driveBackupAuth, then
 * the consent launcher, then driveBackupFinish.
 */
package app.evrolin.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.evrolin.ApiException
import app.evrolin.Hello
import app.evrolin.SipLine
import app.evrolin.Usage
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.LineState
import app.evrolin.phone.Phone
import app.evrolin.phone.RecordingSettings
import app.evrolin.phone.Recordings
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

@Composable
fun LineTab(notify: (String) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val line = Hello.line
    // Null means not yet loaded, no line, or a failed request; in each case the usage card is
    // simply left out. Plain remember is enough because the effect below fetches it again.
    var usage by remember { mutableStateOf<Usage?>(null) }
    // Saveable, so the recordings screen stays open across rotation and process recreation.
    var showRecordings by rememberSaveable { mutableStateOf(false) }

    // The early return skips the usage effect and the column, so nothing below runs while the
    // recordings screen is shown.
    if (showRecordings) {
        RecordingsScreen(notify, modifier) { showRecordings = false }
        return
    }

    // Reading the value here makes it an effect key, so each change to it reruns the usage
    // request.
    val historyVersion = Phone.historyVersion
    // A change of line id refetches; with no line, usage becomes null without any request.
    LaunchedEffect(line?.id, historyVersion) {
        usage = line?.let {
            // Any failure, whether from the call, the empty-reply throw or JSON decoding, ends as
            // null through getOrNull, so no error is shown for usage.
            runCatching {
                // A null body is turned into an ApiException with status 0 and code "empty_reply",
                // which runCatching catches at once.
                val body = Hello.api.call("GET", "/api/lines/${it.id}/usage", null)
                Hello.api.json.decodeFromString<Usage>(
                    body ?: throw ApiException("The server sent an empty reply.", 0, "empty_reply"),
                )
            }.getOrNull()
        }
    }

    Column(
        modifier =
            modifier
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both cards need a line; the usage card also waits for a non-null usage.
        line?.let {
            StatusCard(it)
            usage?.let { usage -> UsageCard(usage) }
        }
        // Until Hello.lineLoaded is true the form is left out, so a line that is still null before
        // loading does not show as the add-a-line form.
        if (Hello.lineLoaded) {
            // Start the form afresh whenever another line or a newer version of it arrives.
            key(line?.id, line?.version) { LineForm(line, notify) }
        }
        Section("Call recording") {
            // Count the recordings again whenever they change.
            val version = Recordings.version
            // Only the count is kept; the list is read again through Recordings.list only when
            // version changes, not on every recomposition.
            val recordings =
                remember(version) { Recordings.list(context).size }
            // The switch holds no state of its own: it shows whatever
            // RecordingSettings.recordEveryCall holds after changeRecordEveryCall runs.
            val recordEveryCall = RecordingSettings.recordEveryCall
            SwitchRow(
                title = "Record every call",
                explanation =
                    "Recording starts by itself when a call is answered. " +
                        "Without this, press Record during a call.",
                checked = recordEveryCall,
                onChange = { RecordingSettings.changeRecordEveryCall(context, it) },
            )
            DriveBackup(notify)
            Text(
                "Tell the other person that the call is being recorded: EvroLin " +
                    "does not announce it.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Setting the flag makes the next composition take the early return at the top and
            // show RecordingsScreen.
            OutlinedButton(onClick = { showRecordings = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.GraphicEq, contentDescription = null)
                // With 0 recordings the label is "Recordings"; with 3 it reads "Recordings (3 on
                // this phone)".
                Text(
                    if (recordings == 0) "Recordings" else "Recordings ($recordings on this phone)",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        Section("Account") {
            // With no user, both lines show empty text rather than failing.
            val user = Hello.api.user
            Text(user?.fullName.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(user?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // signOut runs in the tab's own coroutine scope, which is tied to this composition.
            OutlinedButton(
                onClick = {
                    scope.launch { Hello.signOut(context) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Sign out")
            }
        }
    }
}

/**
 * Shared card used for every block in the tab: a bordered surface card with a label-styled title,
 * then the content with 10dp between items.
 */
@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            content()
        }
    }
}

/**
 * The connect flow spans three steps that share busy. The click sets busy and launches
 * driveBackupAuth with the consent launcher. The launcher's result comes back in the callback
 * below, where a missing token clears busy and notifies. Otherwise the token goes to
 * driveBackupFinish together with busy, so that step can clear it. busy uses plain remember, so it
 * is not kept across recreation.
 */
@Composable
private fun DriveBackup(notify: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val consent =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val token = GoogleDrive.consentToken(context, result.data)
            if (token == null) {
                busy.value = false
                notify("Google Drive was not connected.")
                return@rememberLauncherForActivityResult
            }
            driveBackupFinish(scope, context, notify, busy, token)
        }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Google Drive backup", style = MaterialTheme.typography.titleMedium)
        // The connected state decides between the backup description with a disconnect button and
        // the connect button.
        if (GoogleDrive.connected) {
            Text(
                "Recordings are copied to the \"EvroLin recordings\" folder in " +
                    "your Google Drive${GoogleDrive.account?.let { " ($it)" }.orEmpty()}, " +
                    "so they survive a lost or replaced phone.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            ErrorText(Recordings.backupProblem)
            OutlinedButton(
                onClick = {
                    GoogleDrive.disconnect(context)
                    Recordings.forgetDriveCopies(context)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Disconnect Google Drive")
            }
        } else {
            Text(
                "Copy your recordings to your own Google Drive, so they survive a " +
                    "lost or replaced phone. EvroLin can only see the files it " +
                    "puts there itself - nothing else in your Drive.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = {
                    busy.value = true
                    scope.launch { driveBackupAuth(context, consent, notify, scope, busy) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Icon(Icons.Filled.CloudUpload, contentDescription = null)
                Text(
                    if (busy.value) "Please wait..." else "Connect Google Drive",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}

/**
 * Labelled switch row: the text column takes all spare width through weight(1f), which pushes the
 * switch to the end of the row.
 */
@Composable
private fun SwitchRow(
    title: String,
    explanation: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                explanation,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The card is titled with the line name, and the headline shows the phone number, falling back to
 * the SIP username when it is null.
 */
@Composable
private fun StatusCard(line: SipLine) {
    Section(line.name) {
        Text(line.phoneNumber ?: line.username, style = MaterialTheme.typography.headlineSmall)
        Text(
            "${line.username}@${line.domain}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically) { LineBadge() }
        // Order matters: a missing secret is checked first, so without a password the connection
        // state is never described; states other than READY and CONNECTING show lineMessage or a
        // generic text.
        Text(
            when {
                !line.hasSecret -> "Enter the SIP password below to connect this line."
                Phone.lineState == LineState.READY -> "Connected to your provider. You can make and receive calls."
                Phone.lineState == LineState.CONNECTING -> "Connecting to your provider..."
                else -> Phone.lineMessage ?: "The line is not connected."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Reconnect appears only when a secret exists and the line is not READY, for example while
        // it is CONNECTING or in any other state.
        if (!line.hasSecret || Phone.lineState == LineState.READY) return@Section
        OutlinedButton(onClick = { Phone.reconnect() }) { Text("Reconnect") }
    }
}

/**
 * A positive bundle shows used out of bundled minutes with a bar; a null or zero bundle shows only
 * minutes and call count, which also keeps the division below from running with zero.
 */
@Composable
private fun UsageCard(usage: Usage) {
    Section("This month's outgoing calls") {
        val bundledMinutes = usage.bundledMinutes
        if (bundledMinutes != null && bundledMinutes > 0) {
            Text(
                "${usage.billedMinutes} of $bundledMinutes bundled minutes used",
                style = MaterialTheme.typography.titleMedium,
            )
            LinearProgressIndicator(
                progress = { (usage.billedMinutes.toFloat() / bundledMinutes).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "${usage.remainingMinutes ?: 0} minutes left",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(
                "${usage.billedMinutes} minutes in ${usage.outgoingCalls} calls",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            "Counted from the calls made with this app, each rounded up to a minute. " +
                "Your provider's own figure is the one that counts.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Each field is seeded from the line only on first composition; the caller's key on id and version
 * is what resets them when newer line data arrives. Saveable fields keep unsaved edits across
 * rotation.
 */
@Composable
private fun LineForm(line: SipLine?, notify: (String) -> Unit) {
    val context = LocalContext.current
    val name = rememberSaveable { mutableStateOf(line?.name.orEmpty()) }
    val domain = rememberSaveable { mutableStateOf(line?.domain.orEmpty()) }
    val username = rememberSaveable { mutableStateOf(line?.username.orEmpty()) }
    // Kept out of saved state and never filled from the line, so the field always starts empty and
    // is lost on recreation.
    val password = remember { mutableStateOf("") }
    val phoneNumber = rememberSaveable { mutableStateOf(line?.phoneNumber.orEmpty()) }
    val minutes = rememberSaveable { mutableStateOf(line?.bundledMinutes?.toString().orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    // Holds the ApiException from the last failed save; fieldError looks up the message for each
    // named field.
    val failure = remember { mutableStateOf<ApiException?>(null) }
    // Local message for the minutes field; at the minutes field it takes precedence over the
    // server's bundledMinutes error.
    val minutesError = remember { mutableStateOf<String?>(null) }

    Section(if (line == null) "Add your VoIP line" else "Line details") {
        if (line == null) {
            Text(
                "Enter the SIP details your VoIP provider gave you. EvroLin registers with the provider from this phone.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Field("Name", name.value, { name.value = it }, Modifier, failure.value?.fieldError("name"), "What you call this line, such as Webafrica")
        Field("SIP server", domain.value, { domain.value = it }, Modifier, failure.value?.fieldError("domain"), "Such as talk.webafrica.co.za", KeyboardType.Uri)
        Field("SIP username", username.value, { username.value = it }, Modifier, failure.value?.fieldError("username"), "Often your VoIP number, such as 27871234567")
        Field(
            "SIP password",
            password.value,
            { password.value = it },
            Modifier,
            failure.value?.fieldError("password"),
            hint = if (line?.hasSecret == true) "Leave empty to keep the saved password" else "The password for the SIP account",
            password = true,
        )
        Field("Your number", phoneNumber.value, { phoneNumber.value = it }, Modifier, failure.value?.fieldError("phoneNumber"), "The number people dial to reach you", KeyboardType.Phone)
        Field("Bundled minutes a month", minutes.value, { minutes.value = it }, Modifier, minutesError.value ?: failure.value?.fieldError("bundledMinutes"), "Optional - shows how much of your bundle is used", KeyboardType.Number)
        // The general message shows only when the failure carries no field errors, so
        // field-specific failures appear under their fields alone.
        ErrorText(failure.value?.message?.takeIf { failure.value?.fields.orEmpty().isEmpty() })
        // lineFormSaveAction builds the click handler and receives every state holder, so it can
        // set busy, the errors and the field values.
        Button(
            onClick = lineFormSaveAction(
                // The app's scope: the sync that saving starts replaces this form, which must not
                // cancel it.
                Hello.scope, busy, minutes, minutesError, failure, line, context, notify,
                name, domain, username, password, phoneNumber,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Icon(Icons.Filled.Save, contentDescription = null)
            // The label follows busy, which the save action sets while a save is in progress.
            Text(if (busy.value) "Please wait..." else "Save line", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

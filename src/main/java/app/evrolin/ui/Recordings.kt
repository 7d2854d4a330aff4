/*
 * Lists call recordings by joining those stored on the phone with copies in the user's Google
 * Drive on deviceCallId, and lets each one be played, opened in Drive or deleted. RecordingsScreen
 * holds the state: the Drive list and its error, what is playing, what is being fetched and what
 * awaits delete confirmation. It also owns one MediaPlayer that lives as long as the screen.
 * playOrFetch drives that player and, when only a Drive copy exists, downloads it to the local
 * file path before playing. Deleting bumps a counter that reruns the Drive listing.
 */
package app.evrolin.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.evrolin.drive.DriveException
import app.evrolin.drive.DriveRecording
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.Recordings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The recordings list: every call that was recorded, kept here or in the user's
 *  own Google Drive. Both are listed as one, and a recording can be played here or
 *  deleted in both places at once. */
@Composable
fun RecordingsScreen(
    notify: (String) -> Unit,
    modifier: Modifier,
    back: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drive = remember { mutableStateOf<List<DriveRecording>>(emptyList()) }
    val driveError = remember { mutableStateOf<String?>(null) }
    // Used only as an effect key: incrementing it after a delete reruns the Drive listing even
    // when Recordings.version and the connection state are unchanged.
    val reload = remember { mutableIntStateOf(0) }

    /** The recording that is playing now, if any. */
    val playing = remember { mutableStateOf<String?>(null) }

    /** The recording being fetched from Drive so it can be played. */
    val fetching = remember { mutableStateOf<String?>(null) }
    /** The recording waiting for confirmation. */
    val deleteTarget = remember { mutableStateOf<Entry?>(null) }

    // One player serves every row, so starting any recording first resets whatever was playing; it
    // is released when the screen leaves composition.
    val player = remember { MediaPlayer() }
    BackHandler(onBack = back)
    DisposableEffect(Unit) { onDispose { player.release() } }

    // The listing reruns whenever one of the three keys changes, and a key change cancels a
    // listing still in progress.
    LaunchedEffect(reload.intValue, Recordings.version, GoogleDrive.connected) {
        // When disconnected, the list and error are cleared so no Drive-only rows or stale Drive
        // messages remain.
        if (!GoogleDrive.connected) {
            drive.value = emptyList()
            driveError.value = null
            return@LaunchedEffect
        }
        try {
            drive.value = GoogleDrive.list(context)
            driveError.value = null
        } catch (e: DriveException) {
            // On failure the last Drive list stays in place and only the error text changes.
            driveError.value = e.message
        }
    }

    // Reread only when Recordings.version changes, not on every recomposition.
    val local = remember(Recordings.version) { Recordings.list(context) }
    // One entry per call. Where the call is here, the Drive copy is just the other
    // copy of the same recording.
    val entries = local.map { recording ->
        Entry(recording, drive.value.firstOrNull { it.deviceCallId == recording.deviceCallId })
    } + drive.value
        .filter { copy -> local.none { it.deviceCallId == copy.deviceCallId } }
        .map { Entry(null, it) }
    // With local A and B and Drive copies of B and C, the entries are A alone, B paired with its
    // Drive copy, and C from Drive only, so B appears once; sorting by startedAt descending puts
    // the newest call on top.
    val shown = entries.sortedByDescending { it.startedAt }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Top,
        ) { TextButton(onClick = back) { Text("Back") } }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Recordings", style = MaterialTheme.typography.titleLarge)
            // The account name is added in brackets only when GoogleDrive.account is not null.
            Text(
                if (GoogleDrive.connected) {
                    "Backed up to Google Drive" +
                        (GoogleDrive.account?.let { " ($it)" } ?: "")
                } else {
                    "Kept on this phone only. Connect Google Drive in Settings to back them up."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            ErrorText(driveError.value?.let { "Google Drive: $it" })
            ErrorText(Recordings.backupProblem?.let { "Backup: $it" })
            // Offered only while connected and while at least one local recording is not yet
            // backed up.
            if (GoogleDrive.connected && local.any { !it.backedUp }) {
                OutlinedButton(onClick = { Recordings.backUp(context) }) {
                    Text("Back the recordings up to Google Drive now")
                }
            }
        }

        // Also reached when Drive is disconnected and nothing is stored on the phone, since the
        // Drive list is then empty.
        if (shown.isEmpty()) {
            EmptyNote(
                "No recordings",
                "Press Record during a call, or switch on \"Record every call\" in Settings.",
            )
        } else {
            LazyColumn {
                // Rows are keyed by deviceCallId, the same id the merge joins on, so a row keeps
                // its identity when the list reorders or reloads.
                items(shown, key = { it.deviceCallId }) { entry ->
                    ListRow(
                        title = entry.title,
                        detail = whenText(entry.startedAt) +
                            " - " + durationText(entry.seconds) +
                            (if (entry.local != null && entry.drive != null) {
                                "\nKept here and in your Google Drive"
                            } else if (entry.local == null && entry.drive != null) {
                                "\nKept in your Google Drive"
                            } else {
                                ""
                            }),
                    ) {
                        // Shown only when the entry has a Drive copy and Drive is still connected.
                        if (entry.drive != null && GoogleDrive.connected) {
                            OutlinedButton(
                                onClick = { open(context, entry.drive) },
                                shape = MaterialTheme.shapes.medium,
                            ) { Text("Open in Drive") }
                        }
                        // Disabled while this row's download runs, so a second tap cannot start
                        // another fetch of the same file.
                        OutlinedButton(
                            onClick = {
                                playOrFetch(context, scope, playing, player, notify, fetching, entry)
                            },
                            enabled = fetching.value != entry.deviceCallId,
                            shape = MaterialTheme.shapes.medium,
                        ) {
                            Text(
                                when {
                                    // Fetching is checked before playing, because a row that is
                                    // downloading has not started playing yet.
                                    fetching.value == entry.deviceCallId -> "Fetching"
                                    playing.value == entry.deviceCallId -> "Stop"
                                    else -> "Play"
                                },
                            )
                        }
                        OutlinedButton(
                            onClick = { deleteTarget.value = entry },
                            shape = MaterialTheme.shapes.medium,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                        ) { Text("Delete") }
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    // The dialog shows while deleteTarget is set; both buttons and dismissal clear it, which
    // closes the dialog.
    deleteTarget.value?.let { entry ->
        val inBoth = entry.driveId != null && GoogleDrive.connected
        // inBoth sets both the Drive trash call and the dialog wording; a Drive copy is not
        // touched while Drive is disconnected.
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget.value = null
                        if (playing.value == entry.deviceCallId) {
                            // If the recording being deleted is the one playing, the player is
                            // reset first so it is not left on a file that is removed.
                            runCatching { player.reset() }
                            playing.value = null
                        }
                        scope.launch {
                            // Holds only a Drive error; the local removal runs either way, and the
                            // default message is sent only when failure stays null.
                            var failure: String? = null

                            if (entry.local != null) {
                                Recordings.remove(context, entry.deviceCallId)
                            }

                            if (inBoth) {
                                try {
                                    // The non-null assertion holds because inBoth already checked
                                    // driveId.
                                    GoogleDrive.trash(context, entry.driveId!!)
                                } catch (e: DriveException) {
                                    failure = e.message
                                }
                            }

                            // List Drive again.
                            reload.intValue++

                            notify(failure ?: "The recording was deleted.")
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") }
            },
            title = { Text("Delete the recording?") },
            text = {
                Text(
                    "The recording of the call with ${entry.title} is erased from this phone" +
                        (if (inBoth) " and moved to the bin in your Google Drive, where Google keeps it for 30 days." else "."),
                )
            },
        )
    }
}

/** Play the recording that is already on this phone, or fetch the Drive copy and
 *  play that when it is gone. */
private fun playOrFetch(
    context: Context,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    player: MediaPlayer,
    notify: (String) -> Unit,
    fetching: MutableState<String?>,
    entry: Entry,
) {
    // runCatching discards any exception from reset, so stopping never fails even if the player is
    // in an odd state.
    fun stopPlaying() {
        runCatching { player.reset() }
        playing.value = null
    }

    fun play() {
        // When fileFor gives no file, nothing plays and no message is shown.
        val file = Recordings.fileFor(context, entry.deviceCallId) ?: return
        runCatching {
            player.reset()
            player.setDataSource(file.absolutePath)
            // Clears the playing mark when the recording ends on its own, so the button returns to
            // Play.
            player.setOnCompletionListener { playing.value = null }
            player.prepare()
            player.start()
            playing.value = entry.deviceCallId
        }.onFailure {
            playing.value = null
            notify("This recording cannot be played.")
        }
    }

    // Tap again to stop.
    if (playing.value == entry.deviceCallId) {
        // A second tap on the playing row only stops it.
        stopPlaying()
        return
    }
    // Tapping another row stops the current recording before this one is played or fetched.
    stopPlaying()

    if (entry.local != null) {
        // A local entry is played straight from its file, without contacting Drive.
        play()
        return
    }

    // Only the Drive copy is left: fetch it, then play it.
    val copy = entry.drive ?: return
    // The download goes to the same path that play() later reads through fileFor.
    val target = Recordings.fileFor(context, entry.deviceCallId) ?: return
    // Set before the launch so the button disables at once; the finally block clears it whether
    // the download succeeds or fails.
    fetching.value = entry.deviceCallId
    scope.launch {
        try {
            GoogleDrive.download(context, copy.id, target)
            // Recordings.adopt receives the Drive copy after the file is written and before play()
            // looks the file up.
            Recordings.adopt(context, copy)
            play()
        } catch (e: DriveException) {
            // When the exception has no message, a generic one is shown instead.
            notify(e.message ?: "The recording could not be fetched.")
        } finally {
            fetching.value = null
        }
    }
}

/** Shows the Drive copy in Google Drive. */
fun open(context: Context, drive: DriveRecording) {
    // Builds the Drive web page for the file from its id; FLAG_ACTIVITY_NEW_TASK lets
    // startActivity run from a context that is not an activity.
    val page = Uri.parse("https://drive.google.com/file/d/${drive.id}/view")
    context.startActivity(Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

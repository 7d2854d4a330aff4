/*
 * Shows the recent-calls tab: it fetches up to 100 call records from the server, optionally only
 * missed ones, and lists them with one row per call that dials the remote number when tapped. A
 * LaunchedEffect fetches the page whenever the filter, the phone's history version or a local
 * refresh counter changes. The result and any error are held in Compose state that the column and
 * dialog read. Clearing history goes through a confirmation dialog, and its delete request bumps
 * the refresh counter so the list is fetched again afterwards.
 */
package app.evrolin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evrolin.ApiException
import app.evrolin.CallPage
import app.evrolin.CallRecord
import app.evrolin.Hello
import app.evrolin.phone.Phone
import kotlinx.coroutines.launch

@Composable
fun RecentsTab(
    dial: (String) -> Unit,
    notify: (String) -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // Saved across configuration changes so the chosen filter survives rotation; the page, error
    // and dialog flag are only remembered and start empty again.
    var missed by rememberSaveable { mutableStateOf(false) }
    var page by remember { mutableStateOf<CallPage?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // Serves only as an effect key: incrementing it after a delete restarts the load even though
    // the filter and history version are unchanged.
    var refresh by remember { mutableStateOf(0) }

    // Reloads when the filter, the phone's call history or the manual reload counter changes.
    LaunchedEffect(missed, Phone.historyVersion, refresh) {
        try {
            val api = Hello.api
            // Appended to the fixed limit, so the missed view requests
            // /api/calls?limit=100&filter=missed and the all view requests /api/calls?limit=100.
            val filter = if (missed) "&filter=missed" else ""
            // A null reply is turned into an ApiException so it shares the error handling below.
            val reply = api.call("GET", "/api/calls?limit=100$filter", null)
                ?: throw ApiException("The server sent an empty reply.", 0, "empty_reply")
            page = api.json.decodeFromString(CallPage.serializer(), reply)
            loadError = null
        } catch (e: ApiException) {
            // The previous page is left in place, so earlier rows stay listed under the error text
            // until a later load succeeds.
            loadError = e.message
        }
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = !missed,
                onClick = { missed = false },
                label = { Text("All") },
            )
            FilterChip(
                selected = missed,
                onClick = { missed = true },
                label = { Text("Missed") },
            )
            Spacer(modifier = Modifier.weight(1f))
            // The Clear action appears only once a loaded page has at least one row.
            if (page?.rows?.isNotEmpty() == true) {
                TextButton(onClick = { confirmDeleteAll = true }) { Text("Clear") }
            }
        }

        ErrorText(loadError, Modifier.padding(16.dp))

        val rows = page?.rows
        // Until the first successful load there is no page, so only a possible error is drawn.
        if (rows != null) {
            if (rows.isEmpty()) {
                EmptyNote(
                    if (missed) "No missed calls" else "No calls yet",
                    if (missed) {
                        "Calls you did not answer will be listed here."
                    } else {
                        "Calls you make and receive will be listed here."
                    },
                )
            } else {
                LazyColumn {
                    // Keying by record id lets the list keep each item's identity when a reload
                    // returns the same calls in a different order.
                    items(rows, key = { it.id }) { call ->
                        CallRow(call) { dial(call.remoteNumber) }
                    }
                }
            }
        }
    }

    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDeleteAll = false
                        scope.launch {
                            // The dialog is already closed before this runs; on success the
                            // counter bump starts a new fetch of the list, then the user is told.
                            try {
                                Hello.api.call("DELETE", "/api/calls", null)
                                refresh++
                                notify("Call history deleted")
                            } catch (e: ApiException) {
                                // Falls back to a fixed text when the exception carries no
                                // message.
                                notify(e.message ?: "Could not delete call history")
                            }
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteAll = false }) { Text("Cancel") }
            },
            title = { Text("Delete call history?") },
            text = { Text("This only deletes your notes about calls in this app, not your Phone app call log.") },
        )
    }
}

@Composable
private fun CallRow(call: CallRecord, onClick: () -> Unit) {
    val incoming = call.direction == "INCOMING"
    // Only an incoming missed call counts as unanswered and gets the red icon and title; an
    // outgoing call with outcome MISSED still reads Missed but keeps the neutral outgoing icon.
    val unanswered = incoming && call.outcome == "MISSED"
    // Any outcome not listed, including an unknown string, shows as Did not connect; only ANSWERED
    // adds the direction and the formatted duration.
    val kind = when (call.outcome) {
        "MISSED" -> "Missed"
        "CANCELLED" -> "No answer"
        "BUSY" -> "Busy"
        "DECLINED" -> "Declined"
        "ANSWERED" -> "${if (incoming) "Incoming" else "Outgoing"} - ${durationText(call.durationSeconds)}"
        else -> "Did not connect"
    }
    // The whole row and the trailing call button run the same onClick. The subtitle joins number,
    // kind and time with spaced middle dots, and drops the number when it equals the title. A call
    // titled by a name reads as number · Missed · time, while one titled by its own number reads
    // as Missed · time.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            Icon(
                imageVector = when {
                    unanswered -> Icons.AutoMirrored.Filled.CallMissed
                    incoming -> Icons.AutoMirrored.Filled.CallReceived
                    else -> Icons.AutoMirrored.Filled.CallMade
                },
                contentDescription = null,
                tint = if (unanswered) HangUpRed else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        headlineContent = {
            Text(
                text = call.title,
                color = if (unanswered) HangUpRed else MaterialTheme.colorScheme.onSurface,
            )
        },
        supportingContent = {
            Text(listOfNotNull(
                call.remoteNumber.takeUnless { it == call.title },
                kind,
                whenText(call.startedAt),
            ).joinToString("  \u00b7  "))
        },
        trailingContent = {
            IconButton(onClick = onClick) {
                // This button gets a spoken description naming the call, while the leading
                // direction icon has none.
                Icon(Icons.Filled.Call, contentDescription = "Call ${call.title}", tint = CallGreen)
            }
        },
    )
}

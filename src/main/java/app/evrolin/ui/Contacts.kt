/*
 * Shows a searchable contact list and swaps it for a create, edit or delete form when the user
 * picks a contact or the add button. The list composable holds the search text, the loaded
 * contacts and a reload counter, and refetches from the contacts API whenever either of the last
 * two keys changes. The form gets the chosen contact, or null for a new one, and sends POST, PUT
 * or DELETE itself. It reports back through its done callback, which closes it and, when something
 * changed, bumps the reload counter so the list fetches again.
 */
package app.evrolin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.evrolin.ApiException
import app.evrolin.Contact
import app.evrolin.ContactRequest
import app.evrolin.Hello
import app.evrolin.phone.Phone

import java.net.URLEncoder

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Contacts screen. */
@Composable
fun ContactsTab(dial: (String) -> Unit, notify: (String) -> Unit, modifier: Modifier) {
    var search by rememberSaveable { mutableStateOf("") }
    // Null means no response has arrived yet, and the list area then draws nothing; an empty list
    // instead shows one of the two empty notes.
    var contacts by remember { mutableStateOf<List<Contact>?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Only used as a LaunchedEffect key, so incrementing it forces a refetch with the same search
    // text.
    var reload by remember { mutableIntStateOf(0) }
    // The form is shown while either this or creating is set; editing carries the contact whose
    // fields seed the form.
    var editing by remember { mutableStateOf<Contact?>(null) }
    var creating by remember { mutableStateOf(false) }

    // Runs again when the search text changes or a save bumps the reload counter.
    LaunchedEffect(search, reload) {
        // A key change cancels the running effect, so a keystroke during the delay drops the
        // pending request. Clearing the box skips the delay and fetches at once. Text of only
        // spaces still waits but then requests the unfiltered path, because isBlank selects the
        // empty query.
        if (search.isNotEmpty()) delay(250) // let typing settle
        try {
            val path = "/api/contacts" + if (search.isBlank()) {
                ""
            } else {
                "?search=" + URLEncoder.encode(search.trim(), "UTF-8")
            }
            // On success the error text is cleared. On an ApiException the previous contacts stay
            // on screen under the message.
            contacts = Hello.api.call<List<Contact>>("GET", path)
            failure = null
        } catch (e: ApiException) {
            failure = e.message
        }
    }

    when {
        // Both flags are reset together so the list returns whichever way the form ends. Only a
        // save or delete passes true, which triggers a refetch and notifies Phone that history
        // changed.
        creating || editing != null -> ContactForm(editing, notify, modifier) { changed ->
            creating = false
            editing = null
            if (changed) {
                reload++
                Phone.historyChanged()
            }
        }
        else -> Column(modifier = modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )
                IconButton(onClick = { creating = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "New contact")
                }
            }
            ErrorText(failure, Modifier.padding(16.dp))
            val list = contacts
            when {
                // Before the first response there is neither a list nor an empty note, so a "No
                // contacts yet" message never flashes during loading.
                list == null -> {}
                list.isEmpty() && search.isBlank() -> EmptyNote(
                    "No contacts yet",
                    "Add the people you call with the button next to the search box.",
                )
                list.isEmpty() -> EmptyNote(
                    "Nobody found",
                    "No contact has \"${search.trim()}\" in its name or number.",
                )
                else -> LazyColumn {
                    // Keying rows by contact id lets Compose match rows to contacts when a reload
                    // reorders or removes entries.
                    items(list.size, key = { list[it].id }) { index ->
                        ContactItem(list[index], onEdit = { editing = it }, onDial = dial)
                    }
                }
            }
        }
    }
}

@Composable
private fun ContactForm(
    contact: Contact?,
    notify: (String) -> Unit,
    modifier: Modifier,
    done: (changed: Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Fields start from the contact, or from empty values for a new one, and rememberSaveable
    // keeps the user's edits across configuration changes.
    var fullName by rememberSaveable { mutableStateOf(contact?.fullName ?: "") }
    var phoneNumber by rememberSaveable { mutableStateOf(contact?.phoneNumber ?: "") }
    var note by rememberSaveable { mutableStateOf(contact?.note ?: "") }
    var favourite by rememberSaveable { mutableStateOf(contact?.favourite ?: false) }
    var busy by remember { mutableStateOf(false) }
    // The whole exception is kept so each field can pull its own message through fieldError and
    // the rest can fall back to the form-level text.
    var failure by remember { mutableStateOf<ApiException?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Back leaves the form without changes.
    BackHandler { done(false) }

    fun save() {
        // Guards against a second request while one is in flight; the Save and Delete buttons are
        // disabled by the same flag.
        if (busy) return
        busy = true
        failure = null
        scope.launch {
            try {
                // A note of only whitespace is sent as null. For example, "  " gives null while "
                // hi " is sent unchanged. The version is null for a new contact and otherwise
                // comes from the loaded contact.
                val body = Hello.api.json.encodeToString(
                    ContactRequest(
                        fullName = fullName,
                        phoneNumber = phoneNumber,
                        note = note.takeIf(String::isNotBlank),
                        favourite = favourite,
                        version = contact?.version,
                    ),
                )
                // The returned contact is discarded; the list picks up the saved state through the
                // reload that done(true) causes.
                if (contact == null) {
                    Hello.api.call<Contact>("POST", "/api/contacts", body)
                } else {
                    Hello.api.call<Contact>("PUT", "/api/contacts/${contact.id}", body)
                }
                // Runs only after the call returns without throwing, so a failed save keeps the
                // form open with the user's input intact.
                done(true)
            } catch (e: ApiException) {
                failure = e
            } finally {
                // Runs on success and failure alike, so the Save button is enabled again after an
                // error.
                busy = false
            }
        }
    }

    Column(
        modifier = modifier
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = { done(false) }) { Text("Cancel") }
        Text(
            if (contact == null) "New contact" else "Edit contact",
            style = MaterialTheme.typography.titleLarge,
        )
        Field("Name", fullName, { fullName = it }, error = failure?.fieldError("fullName"))
        Field(
            "Phone number",
            phoneNumber,
            { phoneNumber = it },
            error = failure?.fieldError("phoneNumber"),
            keyboardType = KeyboardType.Phone,
        )
        Field("Note", note, { note = it }, error = failure?.fieldError("note"))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Switch(checked = favourite, onCheckedChange = { favourite = it })
            Text("Favourite - listed first")
        }
        // Errors not tied to a single field show as the form-level message.
        ErrorText(failure?.takeIf { it.fields.isEmpty() }?.message)
        // While busy the label changes and the button is disabled, matching the early return in
        // save.
        Button(onClick = ::save, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Icon(Icons.Filled.Save, null)
            Text(if (busy) "Please wait..." else "Save", modifier = Modifier.padding(start = 8.dp))
        }
        // Deleting is offered only for an existing contact, since a new one has no id to send.
        if (contact != null) {
            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Icon(Icons.Filled.Delete, null)
                Text("Delete contact", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
    // The contact null check also lets the compiler treat contact as non-null inside the dialog.
    if (confirmDelete && contact != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        try {
                            // Unlike save, this path does not set busy. On success done(true)
                            // closes the form and reloads the list. On failure the form stays open
                            // and notify gets the message, or "failed" when the exception has
                            // none.
                            Hello.api.call<Unit>("DELETE", "/api/contacts/${contact.id}")
                            done(true)
                        } catch (e: ApiException) {
                            notify("Could not delete ${contact.fullName} - ${e.message ?: "failed"}")
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Keep") }
            },
            title = { Text("Delete ${contact.fullName}?") },
            text = { Text("Call history entries keep the number, minus the name.") },
        )
    }
}

/** One contact in the list: tap to edit, the call button dials the number. */
@Composable
fun ContactItem(contact: Contact, onEdit: (Contact) -> Unit, onDial: (String) -> Unit) {
    ListItem(
        modifier = Modifier.clickable { onEdit(contact) },
        headlineContent = { Text(contact.fullName) },
        supportingContent = { Text(contact.phoneNumber) },
        leadingContent = if (contact.favourite) {
            { Icon(Icons.Filled.Star, contentDescription = "Favourite") }
        } else null,
        trailingContent = {
            IconButton(onClick = { onDial(contact.phoneNumber) }) {
                Icon(Icons.Filled.Call, contentDescription = "Call ${contact.fullName}", tint = CallGreen)
            }
        },
    )
}

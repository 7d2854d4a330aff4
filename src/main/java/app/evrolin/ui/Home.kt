/*
 * Builds the dialer's home screen: a scaffold with a line-status badge, a four-tab bottom bar and
 * the keypad, recents, contacts or line-settings content for the selected tab. HomeScreen owns
 * three pieces of state (selected tab, typed number, pending snackbar message) and hands callbacks
 * down to the tabs. Every call goes through one dial lambda that runs the microphone gate before
 * Phone.dial. Any failure text from the tabs, the line sync or Phone.dial lands in the single
 * snack slot, and a LaunchedEffect shows it and then clears it.
 */
package app.evrolin.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SettingsPhone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.evrolin.ApiException
import app.evrolin.Hello
import app.evrolin.phone.LineState
import app.evrolin.phone.Phone

/**
 * The list index is the tab value: HomeScreen's when maps 0 to 2 to their tabs and sends every
 * other value, including 3, to LineTab. The line sync also sets tab 3 to mean Settings, so
 * reordering this list needs both places changed.
 */
private val TABS = listOf(
    "Keypad" to Icons.Filled.Dialpad,
    "Recents" to Icons.Filled.History,
    "Contacts" to Icons.Filled.Contacts,
    "Settings" to Icons.Filled.SettingsPhone
)

/**
 * Each pair is a key's character and its small caption. The "+" under '0' is shown only when
 * KeypadGrid is given an onLongZero action.
 */
private val KEYS = listOf(
    listOf('1' to "", '2' to "ABC", '3' to "DEF"),
    listOf('4' to "GHI", '5' to "JKL", '6' to "MNO"),
    listOf('7' to "PQRS", '8' to "TUV", '9' to "WXYZ"),
    listOf('*' to "", '0' to "+", '#' to "")
)

/**
 * The tab index and the typed number use rememberSaveable, so they survive configuration changes.
 * The snack message uses plain remember, so a message that hasn't been shown yet is dropped when
 * the activity is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var entered by rememberSaveable { mutableStateOf("") }
    var snack by remember { mutableStateOf<String?>(null) }
    val snackState = remember { SnackbarHostState() }

    // The lambda given here only sets the snack text; whatever the gate does with permissions is
    // decided inside rememberMicrophoneGate.
    val micGate = rememberMicrophoneGate {
        snack = "EvroLin needs the microphone to make a call."
    }
    // Keypad, recents and contacts all dial through this. When Phone.dial returns a non-null
    // string, that string becomes the snackbar message; a null result shows nothing.
    val dial: (String) -> Unit = { target ->
        micGate { Phone.dial(target)?.let { snack = it } }
    }

    // Android 13+ only; the answer isn't needed, so denying it changes nothing here.
    val notifications =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so it runs once when HomeScreen enters composition, and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Sync the line whenever the signed-in user changes.
    val authed = Hello.api.user?.id
    // Keyed on the user id, so the sync runs again on every sign-in, sign-out or account switch.
    // If the id changes while a sync is running, that sync's coroutine is cancelled and a new one
    // starts.
    LaunchedEffect(authed) {
        try {
            Hello.syncLine(context)
            // Without a usable line there is nothing to dial: go to the settings tab.
            if (Hello.line?.hasSecret != true) tab = 3
        } catch (e: ApiException) {
            // If the exception has no message, snack becomes null and no snackbar appears.
            snack = e.message
        }
    }

    // showSnackbar suspends until the snackbar is dismissed. Resetting snack to null afterwards
    // means the same text can be shown again later, because setting an identical string would not
    // change the key. If a new message arrives first, the key changes, the running effect is
    // cancelled and the new message takes over.
    LaunchedEffect(snack) {
        snack?.let {
            snackState.showSnackbar(it)
            snack = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(TABS[tab].first) },
                actions = { LineBadge() }
            )
        },
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { i, (title, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, null) },
                        label = { Text(title) })
                }
            }
        },
        snackbarHost = { SnackbarHost(snackState) }
    ) { pad ->
        val inner = Modifier
            .padding(pad)
            .fillMaxSize()
        // else covers 3 and any other value, so a tab index outside the list still shows LineTab.
        when (tab) {
            0 -> KeypadTab(entered, { entered = it }, dial, inner)
            1 -> RecentsTab(dial, { snack = it }, inner)
            2 -> ContactsTab(dial, { snack = it }, inner)
            else -> LineTab({ snack = it }, inner)
        }
    }
}

@Composable
fun LineBadge() {
    // The when covers the four LineState values, and both CONNECTING and OFF use the neutral Z400
    // dot.
    val (text, colour) = when (Phone.lineState) {
        LineState.READY -> "Ready" to CallGreen
        LineState.CONNECTING -> "Connecting" to Zinc.Z400
        LineState.FAILED -> "Not connected" to HangUpRed
        LineState.OFF -> "Line off" to Zinc.Z400
    }
    Row(
        Modifier.padding(end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(colour)
        )
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun KeypadTab(
    number: String,
    onNumber: (String) -> Unit,
    dial: (String) -> Unit,
    modifier: Modifier
) {
    Column(
        modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Phone.lineMessage takes priority; otherwise the message depends on how far setup has
        // got. For example, a loaded line whose hasSecret is false gives the SIP password message,
        // and a loaded line with its secret set gives the connecting message.
        if (Phone.lineState != LineState.READY) {
            val message = Phone.lineMessage ?: when {
                !Hello.lineLoaded -> "Checking your line..."
                Hello.line == null -> "Add your VoIP line on the Settings tab to start calling."
                Hello.line?.hasSecret != true ->
                    "Enter your line's SIP password on the Settings tab to start calling."
                else -> "Connecting to your provider..."
            }
            Text(
                message,
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The weight makes the display take all height left over by the status text and keypad,
        // which pins the keypad to the bottom. StartEllipsis cuts the front of a long number, so
        // the newest digits stay visible. Both key handlers check length < 32 before appending, so
        // a 31-character number takes one more character and a 32-character number ignores further
        // key presses.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // A blank keeps the display's height while nothing is typed.
            Text(
                number.ifEmpty { " " },
                textAlign = TextAlign.Center,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
                style = MaterialTheme.typography.displaySmall
            )
        }
        // Numbers are capped at 32 characters.
        KeypadGrid(
            onKey = { if (number.length < 32) onNumber(number + it) },
            onLongZero = { if (number.length < 32) onNumber(number + "+") }
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer and the backspace box both weigh 1, so the call button stays centred
            // whether or not the backspace is shown.
            Spacer(Modifier.weight(1f))
            RoundButton(Icons.Filled.Call, "Call", CallGreen, enabled = number.isNotEmpty()) {
                dial(number)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The surrounding weighted box is always composed, so hiding the backspace when
                // the number is empty does not shift the call button.
                if (number.isNotEmpty()) {
                    // Tap deletes one digit, long press clears the number.
                    Box(
                        Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                onLongClick = { onNumber("") },
                                onClick = { onNumber(number.dropLast(1)) }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, "Delete the last digit")
                    }
                }
            }
        }
    }
}

/**
 * Lays out KEYS as four evenly spaced rows of 72 dp circular keys and reports each tap as the
 * key's character.
 */
@Composable
fun KeypadGrid(
    onKey: (Char) -> Unit,
    // Long-pressing "0" runs this; when it is null, "0" has no long press and no "+" label.
    onLongZero: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        KEYS.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (digit, letters) ->
                    Surface(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                onClick = { onKey(digit) },
                                onLongClick = if (digit == '0') {
                                    // All other keys, and '0' when onLongZero is null, get a null
                                    // onLongClick, so they respond only to taps.
                                    onLongZero
                                } else null
                            ),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                digit.toString(),
                                style = MaterialTheme.typography.headlineMedium
                            )
                            // The caption is skipped for keys with empty letters ('1', '*', '#').
                            // For '0' it is also skipped when there is no long-press action, so
                            // "+" is only shown when long-pressing does something.
                            if (letters.isNotEmpty() &&
                                (digit != '0' || onLongZero != null)
                            ) {
                                Text(
                                    letters,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 72 dp filled circle with a white 32 dp icon. When disabled, Surface ignores clicks and the
 * fill drops to 35% alpha, which is how the keypad's call button looks until a number is typed.
 */
@Composable
fun RoundButton(
    icon: ImageVector,
    description: String,
    colour: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = if (enabled) colour else colour.copy(alpha = 0.35f),
        contentColor = Color.White,
        modifier = Modifier.size(72.dp)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, description, Modifier.size(32.dp))
        }
    }
}

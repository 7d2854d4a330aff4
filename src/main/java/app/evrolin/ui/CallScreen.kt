/*
 * Draws the in-call screen for one ActiveCall. It shows the caller, a status line that depends on
 * the call phase, a recording badge, an optional DTMF keypad, a row of in-call toggles and the
 * answer/decline or hang-up buttons. Keypad visibility and typed tones are per-call UI state.
 * Mute, speaker and recording are read from Phone and changed only through its toggle methods, so
 * the screen redraws from that shared state. The elapsed function keeps a half-second clock
 * running while the call is active, and Toggle and Labelled give every button an icon-over-label
 * layout.
 */
package app.evrolin.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.evrolin.phone.ActiveCall
import app.evrolin.phone.CallPhase
import app.evrolin.phone.Phone
import kotlinx.coroutines.delay

/** In-call screen. */
@Composable
fun CallScreen(call: ActiveCall) {
    // Keyed on call.id, so when a different call is shown the keypad starts hidden and the tone
    // string starts empty.
    var showKeypad by remember(call.id) { mutableStateOf(false) }
    var tones by remember(call.id) { mutableStateOf("") }
    // The Answer button hands Phone.answer to answerNow rather than calling it directly.
    val answerNow = rememberMicrophoneGate()
    // Only ACTIVE and HELD count as connected; this gates the keypad display and the Mute, Keypad,
    // Hold and Record toggles, but not Speaker.
    val connected = call.phase == CallPhase.ACTIVE || call.phase == CallPhase.HELD

    BackHandler(enabled = false) {}

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier.systemBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            // Uses the contact name when there is one, otherwise the number.
            Text(
                text = call.name ?: call.number,
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The number gets its own line only when a name took the headline, so it is never
            // shown twice.
            if (call.name != null) {
                Text(
                    call.number,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text =
                    when (call.phase) {
                        CallPhase.INCOMING -> "Incoming call"
                        CallPhase.DIALING -> "Calling..."
                        CallPhase.RINGING -> "Ringing..."
                        // Because elapsed is composable and called only in this branch, its
                        // ticking effect runs only while ACTIVE; moving to HELD removes it from
                        // composition and cancels the loop.
                        CallPhase.ACTIVE -> elapsed(call.connectedAt)
                        CallPhase.HELD -> "On hold"
                        CallPhase.ENDED -> "Call ended"
                    },
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (Phone.recording) {
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        Icons.Filled.FiberManualRecord, null,
                        modifier = Modifier.size(14.dp),
                        tint = HangUpRed,
                    )
                    Text(
                        "Recording",
                        style = MaterialTheme.typography.labelLarge,
                        color = HangUpRed,
                    )
                }
            }

            // The weighted column takes all leftover height, which keeps the control rows pinned
            // to the bottom whether or not the keypad is showing.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // If the call stops being connected, the keypad disappears but showKeypad stays
                // true, so it comes back when the call is ACTIVE or HELD again.
                if (showKeypad && connected) {
                    // A single space keeps the line's height reserved before the first key, so the
                    // grid does not jump; StartEllipsis trims from the front so the newest digits
                    // stay visible.
                    Text(
                        tones.ifEmpty { " " },
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(bottom = 12.dp),
                        maxLines = 1,
                        overflow = TextOverflow.StartEllipsis,
                    )
                    // The tone is sent first, then appended; takeLast(32) caps the history, so the
                    // 33rd key press drops the oldest digit.
                    KeypadGrid(onKey = {
                        Phone.sendDtmf(it)
                        tones = (tones + it).takeLast(32)
                    })
                }
            }

            // Toggles are hidden for INCOMING and ENDED, so during DIALING and RINGING they appear
            // but only Speaker is enabled.
            if (call.phase != CallPhase.INCOMING && call.phase != CallPhase.ENDED) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    Toggle(Icons.Filled.MicOff, "Mute", Phone.muted, connected) { Phone.toggleMute() }
                    Toggle(Icons.Filled.Dialpad, "Keypad", showKeypad, connected) {
                        showKeypad = !showKeypad
                    }
                    Toggle(Icons.AutoMirrored.Filled.VolumeUp, "Speaker", Phone.speaker, true) {
                        Phone.toggleSpeaker()
                    }
                    // Hold's checked state comes from the call phase itself rather than from a
                    // Phone flag.
                    Toggle(Icons.Filled.Pause, "Hold", call.phase == CallPhase.HELD, connected) {
                        Phone.toggleHold()
                    }
                    Toggle(
                        Icons.Filled.FiberManualRecord,
                        "Record",
                        Phone.recording,
                        connected,
                    ) { Phone.toggleRecording() }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // INCOMING offers Decline and Answer, ENDED shows no buttons, and DIALING,
                // RINGING, ACTIVE and HELD all offer Hang up.
                when (call.phase) {
                    CallPhase.INCOMING -> {
                        Labelled("Decline") {
                            RoundButton(Icons.Filled.CallEnd, "Decline", HangUpRed) {
                                Phone.hangUp()
                            }
                        }
                        Labelled("Answer") {
                            RoundButton(Icons.Filled.Call, "Answer", CallGreen) {
                                answerNow { Phone.answer() }
                            }
                        }
                    }
                    CallPhase.ENDED -> {}
                    else -> {
                        Labelled("Hang up") {
                            RoundButton(Icons.Filled.CallEnd, "Hang up", HangUpRed) {
                                Phone.hangUp()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Ticking elapsed-time display anchored to the elapsedRealtime() connect time. */
@Composable
private fun elapsed(connectedAt: Long?): String {
    // With no connect time the status line is empty, and no clock is started.
    if (connectedAt == null) return ""
    // Seeded with the current time at first composition, so the first frame already shows a
    // correct duration.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on connectedAt, so a new connect time restarts the loop; the loop has no exit and
    // stops only when the effect leaves composition.
    LaunchedEffect(connectedAt) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            // Updating every 500 ms keeps the shown second from lagging the real elapsed time by a
            // full second.
            delay(500)
        }
    }
    // Milliseconds are turned into whole seconds by truncating division, e.g. connectedAt 10000
    // and now 75500 give 65 seconds.
    return durationText((now.longValue - connectedAt) / 1000)
}

@Composable
private fun Toggle(
    icon: ImageVector,
    label: String,
    on: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // onCheckedChange ignores the new value and just calls onClick, so the checked look always
        // follows the on argument supplied by the caller's state.
        FilledTonalIconToggleButton(
            checked = on,
            onCheckedChange = { onClick() },
            enabled = enabled,
            modifier = Modifier.size(56.dp),
        ) { Icon(icon, null) }
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun Labelled(label: String, content: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content goes above its label, matching Toggle's icon-over-text layout.
        content()
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

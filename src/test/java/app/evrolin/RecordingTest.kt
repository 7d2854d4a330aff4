/*
 * Tests call recording, both started by hand during a call and started by the record-every-call
 * setting. It checks the WAV files that Recordings keeps and the list on the Recordings screen.
 * Before each test the setting is turned off, an account is signed up and a line is added. The
 * helpers below dial or hang up through Phone and wait on its call state.
 */
package app.evrolin

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.evrolin.phone.CallPhase
import app.evrolin.phone.LineState
import app.evrolin.phone.Phone
import app.evrolin.phone.RecordingSettings
import app.evrolin.phone.Recordings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.FarEnd
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() {
        cleanApp()
        // Turned off so the first test decides recording by hand; the second test turns it on
        // through Settings.
        RecordingSettings.changeRecordEveryCall(app, false)
        signUp()
        addLine()
    }

    private fun answeredCall(number: String) {
        Phone.dial(number)
        // answer is posted behind the dial's progress steps on the main loop, so the outgoing call
        // connects after it has rung.
        FarEnd.answer()
        compose.waitFor { Phone.call?.phase == CallPhase.ACTIVE }
    }

    private fun hangUp() {
        Phone.hangUp()
        compose.waitFor { Phone.call == null }
    }

    @Test
    fun recordDuringACallKeepsAWavThatTheRecordingsScreenListsButATinyOneIsDropped() {
        launch().use {
            compose.waitFor { Phone.lineState == LineState.READY }
            answeredCall("600")
            // The fifth toggleable (index 4), after mute, keypad, speaker and hold, is the record
            // control.
            compose.onAllNodes(isToggleable())[4].performClick()
            compose.waitForText("Recording")
            // The stub writes 16 bytes per recorded ms, so 200 ms gives about 3200 bytes of data
            // plus a 44-byte header, above the 1024 bytes checked below.
            Thread.sleep(200)
            compose.onNodeWithContentDescription("Hang up").performClick()
            compose.waitFor { Phone.call == null && Recordings.list(app).size == 1 }
            val kept = Recordings.fileFor(app, Recordings.list(app).single().deviceCallId)!!
            assertTrue(kept.length() > 1024 && kept.readBytes().decodeToString(0, 4) == "RIFF")

            answeredCall("601")
            // Recording is toggled on and at once off again; the near-empty file must be dropped,
            // leaving only "600".
            Phone.toggleRecording()
            hangUp()
            assertEquals(listOf("600"), Recordings.list(app).map { it.remoteNumber })

            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Recordings (1 on this phone)").performScrollTo().performClick()
            compose.waitForText("600")
            compose.onNodeWithText("Play").assertExists()
        }
    }

    @Test
    fun recordEveryCallIsKeptAndRecordsOnceTheCallConnects() {
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            // On Settings the first toggleable is record every call; the preference read next
            // confirms it was saved.
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            assertTrue(app.getSharedPreferences("hello_recording", 0).getBoolean("record_every_call", false))
            compose.waitFor { Phone.lineState == LineState.READY }
            answeredCall("700")
            // Recording must already be on as soon as the call is ACTIVE, with no click.
            assertTrue(Phone.recording)
            Thread.sleep(200)
            hangUp()
            assertEquals(listOf("700"), Recordings.list(app).map { it.remoteNumber })
        }
    }
}

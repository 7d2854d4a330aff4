/*
 * Drives the phone through Compose UI tests under Robolectric against the linphone stub, whose
 * FarEnd plays the other party and the SIP registrar. Most tests go through launchReady (sign up,
 * add a line, wait for LineState.READY). They then act through the screen or call Phone directly,
 * and check Phone's state, the stub's view of the call and the outcome stored in history.
 * FarEnd.registrarRefusal is static, so clean resets it before every test; otherwise a refusal
 * left by one test would fail registration in the next.
 */
package app.evrolin

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.evrolin.phone.CallPhase
import app.evrolin.phone.LineState
import app.evrolin.phone.Phone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.FarEnd
import org.linphone.core.Reason
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The line, the keypad, the call screen and the reports of finished calls. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() {
        cleanApp()
        FarEnd.registrarRefusal = null
    }

    private fun launchReady(): ActivityScenario<MainActivity> {
        signUp()
        addLine()
        // The scenario is returned only after the line is READY, and the caller closes it with
        // use.
        return launch().also { compose.waitFor { Phone.lineState == LineState.READY } }
    }

    /**
     * Gives the outcome of the first history entry for the number, or null while no report for it
     * has arrived; tests poll this because reports land asynchronously.
     */
    private fun outcomeOf(number: String) = history().firstOrNull { it.remoteNumber == number }?.outcome

    @Test
    fun anUnreachableLineIsWordedAndReconnectRegistersAgain() {
        signUp()
        // The reserved .invalid top-level domain never resolves, so the stub's name lookup fails
        // and registration ends Failed with IOError.
        addLine(domain = "nowhere.invalid")
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("Not connected")
            compose.onNodeWithText("The provider's server cannot be reached. Check the server name and your connection.").assertExists()
            val seen = mutableListOf<LineState>()
            // Records every state Phone reports, so the test can see reconnect pass through
            // CONNECTING instead of merely staying FAILED.
            Phone.onChange = { seen += Phone.lineState }
            compose.onNodeWithText("Reconnect").performScrollTo().performClick()
            compose.waitFor { seen.takeLast(2) == listOf(LineState.CONNECTING, LineState.FAILED) }
            // Cleared before the scenario closes, so later state changes no longer append to this
            // test's list.
            Phone.onChange = null
        }
    }

    @Test
    fun registrationRefusalsAreWordedForThePerson() {
        // Phone is started and configured with no activity, so only Phone's own wording is under
        // test.
        Phone.start(app)
        Phone.configure(LineCredentials("line", "localhost", username = "1001", password = "wrong"))
        // With no refusal set, "localhost" resolves and the first registration succeeds; every
        // refusal below then comes from a reconnect.
        settle { Phone.lineState == LineState.READY }
        for ((refusal, wording) in listOf(
            (403 to "Forbidden") to "The provider refused the username or password. Check them on the Settings tab.",
            (404 to "Not Found") to "The provider does not know this username.",
            (486 to "Busy Here") to "The provider answered 486 Busy Here.",
        )) {
            // The stub fails the registration with the code as protocolCode and the phrase as its
            // message. Phone gives 403 and 404 their own sentences, and for 486 quotes the code
            // and phrase.
            FarEnd.registrarRefusal = refusal
            Phone.reconnect()
            settle { Phone.lineMessage == wording }
        }
        // After the last refusal the line is left FAILED.
        assertEquals(LineState.FAILED, Phone.lineState)
    }

    @Test
    fun dialWithoutALineShowsThePhonesMessage() {
        signUp()
        launch().use {
            compose.waitForText("Add your VoIP line")
            compose.onNodeWithText("Keypad").performClick()
            compose.onNodeWithText("7").performClick()
            compose.onNodeWithContentDescription("Call").performClick()
            // Dialling "7" with no line must show Phone's message on screen rather than start a
            // call.
            compose.waitForText("The line is not set up yet.")
        }
    }

    @Test
    fun keypadDigitsDeletePlusAndCall() {
        launchReady().use {
            // A long press on 0 types "+"; then 1, 2, 3 and one delete leave "+12".
            compose.onNodeWithText("0").performTouchInput { longClick() }
            for (digit in listOf("1", "2", "3")) compose.onNodeWithText(digit).performClick()
            compose.onNodeWithContentDescription("Delete the last digit").performClick()
            compose.onNodeWithText("+12").assertExists()
            compose.onNodeWithContentDescription("Call").performClick()
            compose.waitForText("Ringing...")
            // The plus sign stays in the dialled number.
            assertEquals("+12", Phone.call?.number)
        }
    }

    @Test
    fun inCallTimerMuteSpeakerKeypadHoldAndHangUp() {
        launchReady().use {
            // dial returns null here and the call starts; brackets, spaces and the dash are
            // stripped, leaving 5551234567.
            assertEquals(null, Phone.dial("(555) 123-4567"))
            compose.waitForText("Ringing...")
            assertEquals("5551234567", Phone.call?.number)
            FarEnd.answer()
            compose.waitFor { Phone.call?.phase == CallPhase.ACTIVE }
            // The stub's Call.duration reads SystemClock.elapsedRealtime, which this moves 65 s
            // ahead. The compose clock then moves one second so the timer redraws: 65 s shows as
            // 1:05.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForText("1:05")

            // The call screen's toggleable controls are taken by position (mute, keypad, speaker,
            // hold); reordering them on screen breaks this line.
            val (mute, keypad, speaker, hold) = compose.onAllNodes(isToggleable()).let { all -> List(4) { all[it] } }
            mute.performClick()
            speaker.performClick()
            assertTrue(Phone.muted && Phone.speaker)
            assertEquals(AudioDevice.Type.Speaker, FarEnd.call?.outputAudioDevice?.type)
            keypad.performClick()
            // onLast takes the last node reading 9, the in-call keypad's digit.
            compose.onAllNodesWithText("9").onLast().performClick()
            assertEquals("9", FarEnd.call?.sentDtmf.toString())
            hold.performClick()
            compose.waitForText("On hold")
            hold.performClick()
            // The second click resumes the call: the stub steps Paused, then Resuming, then
            // StreamsRunning.
            compose.waitFor { Phone.call?.phase == CallPhase.ACTIVE }

            compose.onNodeWithContentDescription("Hang up").performClick()
            compose.waitFor { Phone.call == null && outcomeOf("5551234567") == "ANSWERED" }
            // The reported duration is the 65 s the clock was moved after the call connected.
            assertEquals(65, history().first().durationSeconds)
        }
    }

    @Test
    fun incomingCallAnswerDeclineAndASecondCallRefusedBusy() {
        launchReady().use {
            FarEnd.ringIn("+300", "Grace")
            compose.waitForText("Incoming call")
            compose.onNodeWithText("Grace").assertExists()
            compose.onNodeWithContentDescription("Answer").performClick()
            compose.waitFor { Phone.call?.phase == CallPhase.ACTIVE }

            // A second call while one is active must be refused as busy, without touching the
            // first; it is reported as MISSED.
            val second = FarEnd.ringIn("+400")
            compose.waitFor { outcomeOf("+400") == "MISSED" }
            // The stub's decline(Reason.Busy) stores Reason.Busy with code 486 on the refused
            // call.
            assertEquals(Reason.Busy, second?.errorInfo?.reason)
            assertEquals("+300", Phone.call?.number)
            Phone.hangUp()
            compose.waitFor { Phone.call == null }

            FarEnd.ringIn("+500")
            compose.waitForText("Incoming call")
            compose.onNodeWithContentDescription("Decline").performClick()
            compose.waitFor { outcomeOf("+500") == "DECLINED" && outcomeOf("+300") == "ANSWERED" }
        }
    }

    @Test
    fun unansweredCallsAreReportedWithTheirOutcome() {
        launchReady().use {
            // Dials, waits for RINGING, ends the call the given way and waits until Phone holds no
            // call, so each number starts clean.
            fun call(number: String, end: () -> Unit) {
                Phone.dial(number)
                compose.waitFor { Phone.call?.phase == CallPhase.RINGING }
                end()
                compose.waitFor { Phone.call == null }
            }
            call("201") { Phone.hangUp() }
            // FarEnd.refuse ends the call in the Error state; Busy is reported as BUSY and
            // NotFound as FAILED.
            call("202") { FarEnd.refuse(Reason.Busy) }
            call("203") { FarEnd.refuse(Reason.NotFound) }
            FarEnd.ringIn("204")
            compose.waitFor { Phone.call?.phase == CallPhase.INCOMING }
            // The far end hangs up an incoming call that was never answered, which counts as
            // MISSED.
            FarEnd.hangUp()
            // Waits for all four reports before reading outcomes, because they arrive
            // asynchronously.
            compose.waitFor { history().size == 4 }
            assertEquals(
                listOf("CANCELLED", "BUSY", "FAILED", "MISSED"),
                listOf("201", "202", "203", "204").map(::outcomeOf),
            )
        }
    }
}

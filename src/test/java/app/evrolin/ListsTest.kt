package app.evrolin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.evrolin.phone.LineState
import app.evrolin.phone.Phone
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recents and Contacts. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() = cleanApp()

    private fun report(id: String, direction: String, outcome: String, number: String, at: Instant) = runBlocking {
        Hello.api.call<CallRecord>("POST", "/api/calls", Hello.api.encode(CallReport(id, null, direction, outcome, number, startedAt = at.toString())))
    }

    /** The call screen rings [number]; the call is then hung up. */
    private fun ringsAndHangUp(number: String) {
        compose.waitForText("Ringing...")
        assertEquals(number, Phone.call?.number)
        Phone.hangUp()
        compose.waitFor { Phone.call == null }
    }

    @Test
    fun recentsFilterMissedCallBackAndClear() {
        signUp()
        addLine()
        report("in", "INCOMING", "MISSED", "+100", Instant.now().minusSeconds(60))
        report("out", "OUTGOING", "BUSY", "+200", Instant.now())
        launch().use {
            compose.waitFor { Phone.lineState == LineState.READY }
            compose.onNodeWithText("Recents").performClick()
            compose.waitForText("+200")
            compose.onNodeWithText("Missed").performClick()
            compose.waitUntilGone("+200")
            compose.onNodeWithText("+100").performClick()
            ringsAndHangUp("+100")
            compose.onNodeWithText("All").performClick()
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Delete call history?").assertExists()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("No calls yet")
        }
    }

    @Test
    fun contactsCreateSearchFavouriteDialAndDelete() {
        signUp()
        addLine()
        launch().use {
            compose.onNodeWithText("Contacts").performClick()
            compose.waitForText("No contacts yet")
            compose.onNodeWithContentDescription("New contact").performClick()
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("This is needed.", substring = true)
            compose.onNodeWithText("Name").performTextInput("Grace Hopper")
            compose.onNodeWithText("Phone number").performTextInput("+300")
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("Grace Hopper")

            compose.onNodeWithText("Search").performTextInput("zzz")
            compose.waitForText("Nobody found")
            compose.onNodeWithText("zzz").performTextReplacement("GRACE")
            compose.waitForText("Grace Hopper")

            compose.onNodeWithText("Grace Hopper").performClick()
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Save").performClick()
            compose.waitFor { compose.onAllNodesWithContentDescription("Favourite").fetchSemanticsNodes().isNotEmpty() }

            compose.waitFor { Phone.lineState == LineState.READY }
            compose.onNodeWithContentDescription("Call Grace Hopper").performClick()
            ringsAndHangUp("+300")

            compose.onNodeWithText("Grace Hopper").performClick()
            compose.onNodeWithText("Delete contact").performClick()
            compose.onNodeWithText("Delete Grace Hopper?").assertExists()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("Nobody found")
            compose.onAllNodesWithText("Grace Hopper").assertCountEquals(0)
        }
    }
}

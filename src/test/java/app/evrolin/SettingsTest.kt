/*
 * Tests the Settings tab: the line form, the usage card and sign-out. Bad bundled minutes must be
 * refused before anything reaches the server. An edit with an empty password must keep the stored
 * one and reconfigure Phone. The card must show the month's billed minutes. Sign-out must clear
 * the stored line, the report queue and the server session. Some checks run after the scenario
 * closes, on the Hello, LineStore and Phone singletons.
 */
package app.evrolin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.evrolin.phone.LineState
import app.evrolin.phone.LineStore
import app.evrolin.phone.Phone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() = cleanApp()

    /**
     * Finds the field by its label, scrolls it into view and replaces all its text, so typing
     * again overwrites rather than appends.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    @Test
    fun addALineAfterTheMinutesAreFixed() {
        signUp()
        launch().use {
            // With no line the app opens on the Settings tab.
            compose.waitForText("Add your VoIP line")
            type("Name", "Office")
            type("SIP server", "localhost")
            type("SIP username", "1001")
            type("SIP password", "secret")
            type("Bundled minutes a month", "abc")
            compose.onNodeWithText("Save line").performScrollTo().performClick()
            compose.waitForText("Enter a whole number of minutes, or leave it empty")
            // "abc" was refused on the phone, so the server still has no lines.
            assertTrue(runBlocking { Hello.api.call<List<SipLine>>("GET", "/api/lines") }.isEmpty())
            type("Bundled minutes a month", "100")
            compose.onNodeWithText("Save line").performScrollTo().performClick()
            compose.waitForText("Line saved.")
            compose.waitForText("Ready")
            assertEquals(100, Hello.line?.bundledMinutes)
        }
    }

    @Test
    fun editingWithAnEmptyPasswordKeepsTheSavedOneAndConfiguresThePhone() {
        signUp()
        addLine()
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("Line details")
            // Only the server changes; the password field stays empty.
            type("SIP server", "127.0.0.1")
            compose.onNodeWithText("Save line").performScrollTo().performClick()
            compose.waitForText("Line saved.")
            // The line summary reads username@server.
            compose.waitForText("1001@127.0.0.1")
            compose.waitFor { Phone.lineState == LineState.READY }
        }
        // hasSecret stays true, because the server kept the earlier password.
        assertEquals(true, Hello.line?.hasSecret)
        // The credentials were fetched again after saving: the new server with the kept password.
        assertEquals("127.0.0.1" to "secret", LineStore.load(app)?.let { it.domain to it.password })
    }

    @Test
    fun theUsageCardShowsTheMonthsBilledMinutes() {
        signUp()
        val line = addLine(bundledMinutes = 100)
        runBlocking {
            // The calls last 61 s and 30 s, and the card expects 3 minutes: 61 s bills as 2 and 30
            // s as 1, so each call is rounded up on its own (91 s summed would be 2).
            for ((id, seconds) in listOf("a" to 61, "b" to 30)) {
                Hello.api.call<CallRecord>("POST", "/api/calls", Hello.api.encode(
                    CallReport(id, line.id, "OUTGOING", "ANSWERED", "+100", startedAt = java.time.Instant.now().toString(), durationSeconds = seconds),
                ))
            }
        }
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("3 of 100 bundled minutes used")
            compose.onNodeWithText("97 minutes left").assertExists()
        }
    }

    @Test
    fun signOutWipesTheLineAndQueuedReportsAndRevokesTheSession() {
        val user = signUp()
        addLine()
        // A queue is planted so sign-out can be shown to remove the key outright: the check at the
        // end expects null, not "[]".
        app.getSharedPreferences("hello_call_reports", 0).edit().putString("pending", "[]").apply()
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            // Waits until the credentials are stored, so their removal after sign-out means
            // something.
            compose.waitFor { LineStore.load(app) != null }
            // The usage card moves the buttons below it once it has loaded.
            compose.waitForText("This month's outgoing calls")
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.waitForText("Sign in to make and take calls")
        }
        // The server must no longer hold a session for this user.
        assertFalse(StandIns.api.hasSession(user.id))
        assertNull(LineStore.load(app))
        assertNull(app.getSharedPreferences("hello_call_reports", 0).getString("pending", null))
        // Signing out must also stop the phone, leaving the line OFF.
        assertEquals(LineState.OFF, Phone.lineState)
    }
}

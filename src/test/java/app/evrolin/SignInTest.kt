/*
 * Tests the two entry forms. Creating an account first shows the password error from the server's
 * field error, then opens Home. Signing in against a server typed on screen first shows the
 * wrong-password message, then opens Home and keeps that server as the API base URL.
 */
package app.evrolin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() = cleanApp()

    @Test
    fun createAccountShowsTheServersFieldErrorThenOpensHome() {
        launch().use {
            compose.onNodeWithText("Create an account").performClick()
            compose.onNodeWithText("Your name").performTextInput("Ada Lovelace")
            compose.onNodeWithText("Email address").performTextInput(uniqueEmail())
            compose.onNodeWithText("Password").performTextInput("short")
            compose.onNodeWithText("Create account").performClick()
            // This wording comes back as the server's field error for the password.
            compose.waitForText("Use at least 10 characters, with a number or symbol.")
            compose.onNodeWithText("Password").performTextReplacement("long enough 1")
            compose.onNodeWithText("Create account").performClick()
            compose.waitForText("Keypad")
            // Reaching Home, the signed-in user carries the name typed above.
            assertEquals("Ada Lovelace", Hello.api.user?.fullName)
        }
    }

    @Test
    fun signInOnAnotherServerShowsAWrongPasswordThenOpensHome() {
        val email = signUp().email
        // Logging out leaves the account on the server, so it can sign in again.
        runBlocking { Hello.api.logout() }
        // Points at a port with nothing listening, so only the server typed on screen can work.
        Hello.api.baseUrl = "http://127.0.0.1:9"
        launch().use {
            compose.onNodeWithText("Use a different server").performClick()
            compose.onNodeWithText("Server").performTextReplacement(StandIns.api.url)
            compose.onNodeWithText("Email address").performTextInput(email)
            compose.onNodeWithText("Password").performTextInput("wrong password 1")
            compose.onNodeWithText("Sign in").performClick()
            compose.waitForText("The email address or password is wrong.")
            // This must match the password signUp registered.
            compose.onNodeWithText("Password").performTextReplacement("correct horse 1")
            compose.onNodeWithText("Sign in").performClick()
            compose.waitForText("Keypad")
        }
        // The server chosen on screen stays the API base URL.
        assertEquals(StandIns.api.url, Hello.api.baseUrl)
    }
}

package app.evrolin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import app.evrolin.drive.GoogleDrive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ApiServer
import standin.DriveServer

/**
 * The start: Robolectric is the app's host here. Starts the JSON API and Google Drive stand-ins,
 * points the app's server settings at them, opens HelloApp and MainActivity as a device would,
 * waits for the screen to settle and prints what it shows.
 *
 * With `-Dstart.api=URL` the app uses a JSON API already running there instead; with
 * `-Dstart.email=` and `-Dstart.password=` it signs in on the Sign in screen, as a person would,
 * and prints the screen it opens on.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = System.getProperty("start.api")?.takeIf { it.isNotBlank() }
        val local = if (api == null) ApiServer() else null
        val drive = DriveServer()
        Hello.api.baseUrl = api ?: local!!.url
        GoogleDrive.server = drive.url
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val email = System.getProperty("start.email")
            if (!email.isNullOrBlank() && Hello.api.user == null) {
                compose.onNodeWithText("Email address").performTextInput(email)
                compose.onNodeWithText("Password").performTextInput(System.getProperty("start.password").orEmpty())
                compose.onNodeWithText("Sign in").performClick()
                for (busy in listOf("Please wait...", "Checking your line...")) compose.waitUntilGone(busy)
            }
            println(compose.onRoot().printToString())
        }
        local?.stop()
        drive.stop()
    }
}

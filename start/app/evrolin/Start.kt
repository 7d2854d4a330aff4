package app.evrolin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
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
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = ApiServer()
        val drive = DriveServer()
        Hello.api.baseUrl = api.url
        GoogleDrive.server = drive.url
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot().printToString())
        }
        api.stop()
        drive.stop()
    }
}

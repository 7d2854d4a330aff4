package app.evrolin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ApiServer

/**
 * The start: Robolectric is the app's host here. Starts the JSON API stand-in, points the app's
 * server setting at it, opens HelloApp and MainActivity as a device would, waits for the screen
 * to settle and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = ApiServer()
        Hello.api.baseUrl = api.url
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot().printToString())
        }
        api.stop()
    }
}

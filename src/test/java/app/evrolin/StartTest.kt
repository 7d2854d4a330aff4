/*
 * Checks which screen opens first: signed out, the Sign in screen with its link to create an
 * account; signed in, Home with the Keypad, Recents, Contacts and Settings tabs.
 */
package app.evrolin

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clean() = cleanApp()

    @Test
    fun signedOutAppOpensOnSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in to make and take calls").assertIsDisplayed()
            compose.onNodeWithText("Create an account").assertIsDisplayed()
        }
    }

    @Test
    fun signedInAppOpensOnHomeWithItsFourTabs() {
        signUp()
        launch().use {
            for (tab in listOf("Keypad", "Recents", "Contacts", "Settings")) compose.waitForText(tab)
        }
    }
}

package app.evrolin

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evrolin.phone.Phone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.ApiServer

/** The stand-in servers, started once for all tests. */
object StandIns {
    val api by lazy { ApiServer() }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A signed-out app with no phone, pointed at the stand-ins. */
fun cleanApp() {
    Phone.shutdown()
    if (Hello.api.user != null) runBlocking { Hello.signOut(app) }
    Hello.api.baseUrl = StandIns.api.url
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
}

fun uniqueEmail() = "user-${UUID.randomUUID()}@example.com"

/** Creates an account on the JSON API stand-in and signs the app in with it. */
fun signUp(): Profile = runBlocking {
    Hello.api.register("Ada Lovelace", uniqueEmail(), "correct horse 1")
    Hello.api.user!!
}

/** A line on the stand-in, with a password and a domain that resolves here. */
fun addLine(bundledMinutes: Int? = null, domain: String = "localhost"): SipLine = runBlocking {
    Hello.api.call<SipLine>("POST", "/api/lines", Hello.api.encode(
        LineRequest("Office", domain, username = "1001", password = "secret", bundledMinutes = bundledMinutes),
    ))
}

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitUntilGone(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits for app state that no screen text shows, running the main looper meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Runs the main looper until [condition] holds, for tests without a screen. */
fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after 10 s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** The call history as the JSON API stand-in keeps it, newest first. */
fun history(): List<CallRecord> = runBlocking { Hello.api.call<CallPage>("GET", "/api/calls?limit=100").rows }

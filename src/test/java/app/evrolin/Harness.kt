package app.evrolin

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.Phone
import com.google.android.gms.auth.api.identity.Identity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.ApiServer
import standin.DriveServer

/** The stand-in servers, started once for all tests. */
object StandIns {
    val api by lazy { ApiServer() }
    val drive by lazy { DriveServer() }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A signed-out app with no phone, pointed at the stand-ins. */
fun cleanApp() {
    Phone.shutdown()
    if (Hello.api.user != null) runBlocking { Hello.signOut(app) }
    Hello.api.baseUrl = StandIns.api.url
    GoogleDrive.disconnect(app)
    GoogleDrive.server = StandIns.drive.url
    StandIns.drive.reset()
    Identity.reset()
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

@OptIn(ExperimentalCoroutinesApi::class)
/** Runs [block] off the main thread while the main looper delivers what it waits for (Google's task listeners). */
fun <T> offMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
    settle { result.isCompleted }
    return result.getCompleted().getOrThrow()
}

/** Presses the bottom bar's tab [name] (the top bar may show the same word). */
fun ComposeTestRule.openTab(name: String) = onNode(hasText(name) and isSelectable()).performClick()

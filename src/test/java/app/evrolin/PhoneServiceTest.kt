/*
 * Tests PhoneService and the queue of call reports under Robolectric. The service must start once
 * a line is synced, stop on sign-out, and rebuild the line from LineStore by itself after a
 * restart. Its notification under id 1 carries the line and call wording and an Answer action that
 * reaches MainActivity. Queued reports must survive an unreachable server, yet leave the queue
 * once the server has answered them, even when it rejects one. Each test begins from cleanApp and
 * reads Phone, Hello and CallReports, which are shared singletons.
 */
package app.evrolin

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ActivityScenario
import app.evrolin.phone.CallPhase
import app.evrolin.phone.CallReports
import app.evrolin.phone.LineState
import app.evrolin.phone.LineStore
import app.evrolin.phone.Phone
import app.evrolin.phone.PhoneService
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The phone service and the queue of call reports. */
@RunWith(RobolectricTestRunner::class)
class PhoneServiceTest {
    @Before fun clean() = cleanApp()

    /**
     * The shadow NotificationManager returns whatever was last posted under id 1, so reading it
     * after each settle gives the current wording.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /**
     * Reads the queue as raw text straight from the preferences; null means the key was never
     * written, and "[]" is an emptied queue.
     */
    private fun pending() = app.getSharedPreferences("hello_call_reports", 0).getString("pending", null)

    @Test
    fun theServiceRunsWhileALineIsSetAndStopsOnSignOut() {
        signUp()
        addLine()
        runBlocking { Hello.syncLine(app) }
        // nextStartedService pops the oldest service intent Robolectric recorded, so this checks
        // that syncing the line started PhoneService.
        assertEquals(PhoneService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        runBlocking { Hello.signOut(app) }
        assertEquals(PhoneService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun afterARestartTheServiceBringsTheLineBackAndItsAnswerActionAnswers() {
        signUp()
        val line = addLine()
        // Credentials go to LineStore directly, with no activity running, so only the service's
        // own start can bring the line up.
        LineStore.save(app, LineCredentials(line.id, "localhost", username = "1001", password = "secret"))
        // Creates the service and calls its onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(PhoneService::class.java).create().startCommand(0, 1)
        settle { Phone.lineState == LineState.READY }
        assertEquals("Ready for calls", notification().extras.getString(Notification.EXTRA_TEXT))

        // The caller has both a number and a display name, and the notification text must use the
        // name.
        FarEnd.ringIn("+900", "Grace")
        settle { Phone.call?.phase == CallPhase.INCOMING }
        assertEquals("Incoming call from Grace", notification().extras.getString(Notification.EXTRA_TEXT))
        // Unwraps the Answer action's PendingIntent to the Intent it would send, so MainActivity
        // can be launched with it as a tap would.
        val answer = shadowOf(notification().actions.single { it.title == "Answer" }.actionIntent).savedIntent
        assertEquals(MainActivity.ACTION_ANSWER, answer.action)
        ActivityScenario.launch<MainActivity>(answer).use {
            settle { Phone.call?.phase == CallPhase.ACTIVE }
        }
        service.destroy()
        // Destroying the service must clear the singleton's callback, or Phone would keep calling
        // into a destroyed service.
        assertNull(Phone.onChange)
    }

    @Test
    fun aReportMadeOfflineStaysQueuedAndOneTheServerRejectsIsDropped() {
        signUp()
        val now = Instant.now().toString()
        // Port 9 on loopback is the well-known discard port, where nothing normally listens, so
        // the upload fails.
        Hello.api.baseUrl = "http://127.0.0.1:9"
        CallReports.add(app, CallReport("kept", null, "OUTGOING", "CANCELLED", "301", startedAt = now))
        // There is nothing to wait for when nothing should change, so the main looper is pumped 20
        // times, 20 ms apart (about 400 ms), to let the failing upload finish.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(pending().orEmpty().contains("kept"))

        Hello.api.baseUrl = StandIns.api.url
        // "SIDEWAYS" is not a direction the server accepts, so it rejects this report; the queue
        // must still empty rather than retry it.
        CallReports.add(app, CallReport("rejected", null, "SIDEWAYS", "CANCELLED", "302", startedAt = now))
        settle { pending() == "[]" }
        // Only "301" reaches history: the report kept offline is delivered on this later attempt,
        // and "302" is never stored.
        assertEquals(listOf("301"), history().map { it.remoteNumber })
    }
}

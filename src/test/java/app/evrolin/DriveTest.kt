package app.evrolin

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.evrolin.drive.DriveException
import app.evrolin.drive.GoogleDrive
import app.evrolin.phone.LocalRecording
import app.evrolin.phone.Recordings
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Google Drive backup and the recordings screen. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val drive get() = StandIns.drive

    @Before fun clean() {
        cleanApp()
        signUp()
    }

    /** A recording of 2 kB on the phone, [minutesAgo] old. */
    private fun record(id: String, number: String, minutesAgo: Long, name: String? = null): LocalRecording {
        val recording = LocalRecording(id, "OUTGOING", number, name, Instant.now().minusSeconds(60 * minutesAgo).toString(), 42)
        Recordings.fileFor(app, id)!!.writeBytes(ByteArray(2048))
        Recordings.add(app, recording)
        return recording
    }

    private fun connectDrive() = runBlocking {
        val token = Identity.getAuthorizationClient(app).getAuthorizationResultFromIntent(Identity.consentResult(true)).accessToken!!
        GoogleDrive.connect(app, token)
    }

    /** Opens Settings and presses Connect Google Drive; answers the consent sheet with [granted]. */
    private fun ActivityScenario<MainActivity>.connectThroughConsent(granted: Boolean) {
        compose.openTab("Settings")
        compose.onNodeWithText("Connect Google Drive").performScrollTo().performClick()
        compose.waitFor { var asked = false; onActivity { a -> asked = shadowOf(a).lastIntentSenderRequest != null }; asked }
        onActivity { activity: ComponentActivity ->
            val sheet = shadowOf(activity).lastIntentSenderRequest
            activity.activityResultRegistry.dispatchResult(
                sheet.requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, Identity.consentResult(granted),
            )
        }
    }

    @Test
    fun connectingUploadsEveryRecordingOnceAndDisconnectForgetsTheCopies() {
        record("first", "+100", 10, "Grace")
        record("second", "+200", 5)
        launch().use {
            it.connectThroughConsent(granted = true)
            compose.waitForText("Google Drive connected.")
            compose.waitForText("ada@example.com", substring = true)
            compose.waitFor { Recordings.list(app).all { r -> r.backedUp } }
            val uploaded = drive.liveFiles().filter { f -> f.mimeType == "audio/wav" }
            assertEquals(setOf("first", "second"), uploaded.map { f -> f.appProperties["deviceCallId"] }.toSet())
            val folder = drive.liveFiles().single { f -> f.mimeType == "application/vnd.google-apps.folder" }
            assertTrue(uploaded.all { f -> f.parents == listOf(folder.id) })
            assertTrue(uploaded.single { f -> f.appProperties["deviceCallId"] == "first" }.name.endsWith(" Grace (+100).wav"))

            // A second pass finds each recording already there.
            Recordings.forgetDriveCopies(app)
            compose.waitUntilGone("Google Drive connected.")
            compose.onNodeWithText("Recordings (2 on this phone)").performScrollTo().performClick()
            compose.onNodeWithText("Back the recordings up to Google Drive now").performClick()
            compose.waitFor { Recordings.list(app).all { r -> r.backedUp } }
            assertEquals(3, drive.liveFiles().size)

            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithText("Disconnect Google Drive").performScrollTo().performClick()
            compose.waitForText("Connect Google Drive")
            assertFalse(GoogleDrive.connected || Recordings.list(app).any { r -> r.backedUp })
        }
    }

    @Test
    fun aCancelledConsentDoesNotConnect() {
        launch().use {
            it.connectThroughConsent(granted = false)
            compose.waitForText("Google Drive was not connected.")
            assertFalse(GoogleDrive.connected)
        }
    }

    @Test
    fun aFullDriveIsSaidAndBackUpNowUploadsWhatIsMissing() {
        connectDrive()
        drive.quotaBytes = 1000
        record("big", "+300", 1)
        launch().use {
            compose.openTab("Settings")
            compose.waitForText("Your Google Drive is full. Free some space, then back up again.")
            drive.quotaBytes = Long.MAX_VALUE
            compose.onNodeWithText("Recordings (1 on this phone)").performScrollTo().performClick()
            compose.onNodeWithText("Back the recordings up to Google Drive now").performClick()
            compose.waitFor { Recordings.list(app).single().backedUp }
        }
    }

    @Test
    fun recordingsScreenMergesPlaysFetchesOpensAndDeletes() {
        connectDrive()
        // A recording only in Drive: uploaded from another phone, say.
        val elsewhere = LocalRecording("elsewhere", "INCOMING", "+500", "Grace", Instant.now().toString(), 7)
        val upload = File(app.cacheDir, "elsewhere.wav").apply { writeBytes(ByteArray(3000)) }
        val driveId = offMain { GoogleDrive.upload(app, elsewhere, upload) }
        record("here", "+400", 30)
        compose.waitFor { Recordings.list(app).single().backedUp }
        for (id in listOf("here", "elsewhere")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Recordings.fileFor(app, id)!!.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        launch().use {
            compose.openTab("Settings")
            compose.onNodeWithText("Recordings (1 on this phone)").performScrollTo().performClick()
            compose.waitForText("Grace")
            // Newest first: the Drive-only one, then the one on the phone that Drive holds too.
            compose.onNodeWithText("Kept in your Google Drive", substring = true).assertExists()
            compose.onNodeWithText("Kept here and in your Google Drive", substring = true).assertExists()
            assertEquals(2, compose.onAllNodesWithText("Play").fetchSemanticsNodes().size)

            compose.onAllNodesWithText("Play")[0].performClick()
            compose.waitForText("Stop")
            assertTrue(Recordings.fileFor(app, "elsewhere")!!.isFile)
            // Fetched and adopted: the index keeps it, with its Drive id, once its file is here.
            assertEquals(driveId, Recordings.list(app).single { it.deviceCallId == "elsewhere" }.driveFileId)
            compose.onNodeWithText("Stop").performClick()
            compose.waitUntilGone("Stop")

            compose.onAllNodesWithText("Open in Drive")[0].performClick()
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.dataString!!.contains(driveId))

            compose.onAllNodesWithText("Delete")[0].performClick()
            compose.onNodeWithText("Delete the recording?").assertExists()
            compose.onAllNodesWithText("Delete").onLast().performClick()
            compose.waitForText("The recording was deleted.")
            assertFalse(Recordings.fileFor(app, "elsewhere")!!.exists())
            assertTrue(drive.allFiles().single { f -> f.id == driveId }.trashed)
        }
    }

    @Test
    fun driveFailuresAreWordedAndAnExpiredTokenIsRenewedOnce() {
        connectDrive()
        val stale = Identity.getAuthorizationClient(app).getAuthorizationResultFromIntent(Identity.consentResult(true)).accessToken!!
        drive.expire(stale)
        assertEquals(emptyList<Any>(), offMain { GoogleDrive.list(app) })
        assertTrue(stale != Identity.getAuthorizationClient(app).getAuthorizationResultFromIntent(Identity.consentResult(true)).accessToken)

        fun failure(block: suspend () -> Unit) = runCatching { offMain { block() } }.exceptionOrNull()?.let { (it as DriveException).message }
        assertEquals("That recording is no longer in your Google Drive.", failure { GoogleDrive.download(app, "gone", File(app.cacheDir, "x.wav")) })
        GoogleDrive.server = "http://127.0.0.1:9"
        assertEquals("Google Drive cannot be reached. Check your connection.", failure { GoogleDrive.list(app) })
        GoogleDrive.disconnect(app)
        assertEquals("Google Drive is not connected.", failure { GoogleDrive.list(app) })
        assertEquals("Google cannot be reached. Check your connection.", GoogleDrive.explain(ApiException(Status(7))))
        assertEquals("Google Drive could not be connected (code 8).", GoogleDrive.explain(ApiException(Status(8))))
    }
}

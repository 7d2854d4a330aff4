package app.evrolin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import app.evrolin.phone.CallPhase
import app.evrolin.phone.Phone

class MainActivity : ComponentActivity() {
    companion object {
        /** Intent action asking the activity to answer the incoming call. */
        const val ACTION_ANSWER = "app.evrolin.action.ANSWER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Hello.init(applicationContext)
        enableEdgeToEdge()
        // Checked on creation as well as in onNewIntent, so an answer request that launches the
        // activity is honoured.
        answerIfAsked(intent)
        setContent(content = MainContent.themed)
    }

    /**
     * Requests reaching an already-created activity arrive here instead of onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        answerIfAsked(intent)
    }

    private fun answerIfAsked(intent: Intent?) {
        if (intent?.action != ACTION_ANSWER) return
        intent.action = null // one-shot, so the same intent isn't handled twice
        // Only auto-answer when the mic permission is already granted.
        val micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // No call, or any phase other than INCOMING, does nothing, so a stale request answers
        // nothing.
        if (micGranted && Phone.call?.phase == CallPhase.INCOMING) Phone.answer()
    }
}

/*
 * Runs one Linphone Core as an app-wide softphone that registers a single SIP account, places and
 * answers one call at a time, and exposes Compose state for the UI. start must run first:
 * configure, dial, answer and the toggles return early, or return an error message, while the Core
 * is null. Native events come in through the private listener. On a call's first invite state it
 * creates a Tracked record, then maps each Call.State onto a CallPhase published as ActiveCall. On
 * End, Error or Released it writes one CallReport and keeps or deletes the recording. onChange
 * fires after registration events, configure, unregister, shutdown, recording toggles and every
 * handled call-state event.
 */
package app.evrolin.phone

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.evrolin.BuildConfig
import app.evrolin.CallReport
import app.evrolin.LineCredentials

import java.io.File
import java.time.Instant
import java.util.UUID

import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * The softphone: owns the one [Core], the SIP line and the current call.
 */
object Phone {
    /**
     * Tag for the one warning logged, when routeAudio finds no matching output device.
     */
    private const val TAG = "HelloPhone"

    /** Invoked whenever the line or the call changes. */
    var onChange: (() -> Unit)? = null

    // ---- observable state -------------------------------------------------------------

    var lineState by mutableStateOf(LineState.OFF)
        private set

    /** Shown when [lineState] is [LineState.FAILED]. */
    var lineMessage by mutableStateOf<String?>(null)
        private set

    /**
     * UI snapshot of the tracked call, rebuilt by publish on each phase change and cleared on
     * Released or shutdown; while it is non-null dial refuses to start another call.
     */
    var call by mutableStateOf<ActiveCall?>(null)
        private set

    /**
     * Mirrors the microphone: toggleMute sets the Core mic to the inverse of this, and each new or
     * released call resets it to false with the mic enabled.
     */
    var muted by mutableStateOf(false)
        private set

    /**
     * When true, routeAudio looks only for a Speaker device and updateProximity drops the wake
     * lock; reset to false whenever a call begins or is released.
     */
    var speaker by mutableStateOf(false)
        private set

    /** Whether the live call is being recorded right now (the REC button). */
    var recording by mutableStateOf(false)
        private set

    /** Bumped by [historyChanged] so observers reload the history. */
    var historyVersion by mutableIntStateOf(0)
        private set

    // ---- native state -----------------------------------------------------------------

    private var core: Core? = null
    /**
     * Application context stored by start; recordings, reports and the wake lock all return early
     * while it is null.
     */
    private var appContext: Context? = null
    /**
     * Credentials of the live account, compared in configure to decide between refreshing and
     * rebuilding; its lineId tags every CallReport.
     */
    private var configured: LineCredentials? = null
    /**
     * The single call being followed, set on its first invite state in the listener and cleared on
     * Released, so any other Call seen meanwhile is refused or ignored.
     */
    private var tracked: Tracked? = null

    /** Set while we dial, so the Call we create takes the id generated in [dial]. */
    private var dialledId: String? = null

    /**
     * Built non-reference-counted, so one release undoes any number of acquires.
     */
    private var proximityLock: PowerManager.WakeLock? = null

    /** Everything the app keeps about one native Call, alive from invite until Released. */
    private class Tracked(
        val call: Call,
        val id: String,
        val incoming: Boolean,
        val number: String,
        val name: String?,
    ) {
        /**
         * Wall-clock time the Tracked was created, i.e. the first invite state seen, reported as
         * the call's start.
         */
        val startedAt: Instant = Instant.now()
        /**
         * Set together with connectedAt on the first connected state; stays null for calls never
         * answered.
         */
        var answeredAt: Instant? = null
        /**
         * Monotonic millis from SystemClock.elapsedRealtime; being non-null is the test used
         * throughout for "the call was answered".
         */
        var connectedAt: Long? = null
        /**
         * Set by hangUp, so report can tell a local decline or cancel from a missed or remotely
         * ended call.
         */
        var endedHere = false
        /**
         * Guards report, which runs on both End/Error and Released for the same call.
         */
        var reported = false

        /** Where this call is recorded to. */
        var recordFile: File? = null

        /** Whether recording was ever started for this call; decides whether the file is kept. */
        var recorded = false
    }

    // ---- startup ----------------------------------------------------------------------

    /**
     * Builds the Core. Does nothing when it is already started.
     */
    fun start(context: Context) {
        // Makes start idempotent: a second call keeps the first Core and context.
        if (core != null) return
        appContext = context.applicationContext
        // Settings are loaded before any call exists, so recordEveryCall is ready when streams
        // start.
        RecordingSettings.load(context.applicationContext)

        val factory = Factory.instance()
        factory.setDebugMode(BuildConfig.DEBUG, "EvroLin")
        // The listener is added before start() so events from startup reach it.
        core = factory.createCore(null, null, context.applicationContext).apply {
            setUserAgent("EvroLin", "1.1.0")
            setNativeRingingEnabled(true)
            setVibrationOnIncomingCallEnabled(true)
            isKeepAliveEnabled = true
            isVideoCaptureEnabled = false
            isVideoDisplayEnabled = false
            // DTMF goes as RFC2833, never as SIP INFO.
            isUseRfc2833ForDtmf = true
            isUseInfoForDtmf = false
            // Incoming calls left unanswered for 45 seconds are dropped by the Core, which then
            // reaches report as an unanswered incoming call.
            incTimeout = 45
            addListener(listener)
            start()
        }
    }

    // ---- line -------------------------------------------------------------------------

    /**
     * Registers the line, replacing whatever was registered before. When the same
     * credentials are already live it only refreshes the registration.
     */
    fun configure(credentials: LineCredentials) {
        val core = core ?: return
        // Equal credentials with an account still present only re-register; anything else tears
        // down and rebuilds the account.
        if (credentials == configured && core.accountList.isNotEmpty()) {
            core.refreshRegisters()
            return
        }
        // Old accounts and auth info are cleared first, so the new account is the only one.
        core.clearAccounts()
        core.clearAllAuthInfo()
        configured = null

        val factory = Factory.instance()
        val identity = factory.createAddress("sip:${credentials.username}@${credentials.domain}")
        val server = factory.createAddress("sip:${credentials.domain}")
        // On a parse failure the line is left with no account and configured null, so a later
        // configure with the same credentials rebuilds instead of refreshing.
        if (identity == null || server == null) {
            lineState = LineState.FAILED
            lineMessage = "The line's server or username is not a valid SIP address."
            changed()
            return
        }
        credentials.displayName?.takeIf { it.isNotBlank() }?.let { identity.displayName = it }
        credentials.port?.let { server.port = it }
        // Matching is case-insensitive and anything unrecognised falls back to UDP, e.g. "tls"
        // gives Tls and "wss" gives Udp.
        server.transport =
            when (credentials.transport.uppercase()) {
                "TCP" -> TransportType.Tcp
                "TLS" -> TransportType.Tls
                else -> TransportType.Udp
            }

        val params =
            core.createAccountParams().apply {
                this.identityAddress = identity
                serverAddress = server
                isRegisterEnabled = true
                // Both push kinds are disabled, leaving plain SIP registration.
                isPushNotificationAllowed = false
                isRemotePushNotificationAllowed = false
            }
        // Realm is left null and domain set, so these credentials answer challenges for the line's
        // domain.
        core.addAuthInfo(
            factory.createAuthInfo(
                credentials.username,
                credentials.authUsername,
                credentials.password,
                null,
                null,
                credentials.domain,
            ),
        )
        val account = core.createAccount(params)
        core.addAccount(account)
        // Made the default account, the one outgoing calls use.
        core.defaultAccount = account
        configured = credentials
        // Stays CONNECTING until the listener sees RegistrationState.Ok and switches to READY.
        lineState = LineState.CONNECTING
        lineMessage = null
        changed()
    }

    /** Asks for a fresh registration without dropping the account. */
    fun reconnect() {
        // Does nothing before start; the result arrives through the listener.
        core?.refreshRegisters()
    }

    /** Removes the line. Hangs up first. */
    fun unregister() {
        val core = core ?: return
        // Calls are ended before the account goes; their End and Released events still pass
        // through the listener and produce reports.
        core.terminateAllCalls()
        core.clearAccounts()
        core.clearAllAuthInfo()
        configured = null
        lineState = LineState.OFF
        lineMessage = null
        changed()
    }

    /** Tears the whole engine down. */
    fun shutdown() {
        // The listener is removed before stop and the tracked call is dropped directly, so all
        // state is reset here rather than through Released.
        val core = core ?: return
        core.terminateAllCalls()
        core.removeListener(listener)
        core.stop()
        this.core = null
        configured = null
        tracked = null
        call = null
        muted = false
        speaker = false
        recording = false
        lineState = LineState.OFF
        lineMessage = null
        releaseProximity()
        changed()
    }

    // ---- calls ------------------------------------------------------------------------

    private fun lineId(): String? = configured?.lineId

    /** Places a call. Returns an error message, or null when the call is starting. */
    fun dial(raw: String): String? {
        // Checks run in order: no Core, a call already shown, an empty number after stripping,
        // then a line not READY, preferring the stored failure message.
        val core = core ?: return "The line is not set up yet."
        if (call != null) return "You are already in a call."
        // Strips whitespace and ()-. so "(020) 555-01.23" becomes "0205550123"; a leading + is
        // kept.
        val number = raw.filterNot { it.isWhitespace() || it in "()-." }
        if (number.isEmpty()) return "Enter a number first."
        if (lineState != LineState.READY) return lineMessage ?: "The line is not connected."

        // A null result means the text is not a usable address.
        val address = core.interpretUrl(number, false) ?: return "That number cannot be dialled."
        val params = core.createCallParams(null) ?: return "The call could not be started."
        params.isVideoEnabled = false
        // This id becomes the Tracked id, the report's deviceCallId and the recording file's key.
        val id = UUID.randomUUID().toString()
        // The record file is set on the params before the call exists.
        recordFile(id)?.let { params.recordFile = it.absolutePath }
        // The listener reads dialledId from the OutgoingInit or OutgoingProgress callbacks that
        // run inside inviteAddressWithParams. Clearing it straight after means any Tracked created
        // later gets a fresh UUID.
        dialledId = id
        val started = core.inviteAddressWithParams(address, params)
        dialledId = null
        // Null from the Core means no Call was created.
        return if (started == null) "The call could not be started." else null
    }

    fun answer() {
        val tracked = tracked ?: return
        // Only an incoming call not yet connected can be answered; taps after it connects do
        // nothing.
        if (!tracked.incoming || tracked.connectedAt != null) return
        // Accept with the record file set, when there is one.
        val params = core?.createCallParams(tracked.call)
        val file = tracked.recordFile
        if (params != null && file != null) {
            params.recordFile = file.absolutePath
            tracked.call.acceptWithParams(params)
        } else {
            tracked.call.accept()
        }
    }

    fun toggleRecording() {
        val tracked = tracked ?: return
        // Recording needs a connected call and a file; with no app context there is no file, so
        // REC does nothing.
        if (tracked.connectedAt == null || tracked.recordFile == null) return
        // Stopping leaves recorded true, so the file is still kept at Released.
        if (recording) {
            tracked.call.stopRecording()
            recording = false
        } else {
            tracked.call.startRecording()
            tracked.recorded = true
            recording = true
        }
        changed()
    }

    /**
     * Null until start has stored the context.
     */
    private fun recordFile(callId: String): File? =
        appContext?.let { Recordings.fileFor(it, callId) }

    /**
     * Keeps a call's recording, or deletes the file. Runs on `Released`.
     */
    private fun finishRecording(tracked: Tracked) {
        val context = appContext ?: return
        val file = tracked.recordFile ?: return
        // Kept only if recording was ever started, the file exists and is at least 1024 bytes;
        // e.g. a 600-byte file is deleted even if REC was pressed.
        if (tracked.recorded && file.isFile && file.length() >= 1024L) {
            Recordings.add(
                context,
                LocalRecording(
                    deviceCallId = tracked.id,
                    direction = if (tracked.incoming) "INCOMING" else "OUTGOING",
                    remoteNumber = tracked.number,
                    remoteName = tracked.name,
                    startedAt = tracked.startedAt.toString(),
                    durationSeconds = tracked.call.duration.coerceAtLeast(0),
                ),
            )
        } else {
            // Never recorded or too small to be worth keeping.
            file.delete()
        }
    }

    fun hangUp() {
        val tracked = tracked ?: return
        // Marks the end as local before the Core reports End, so report picks DECLINED or
        // CANCELLED instead of MISSED.
        tracked.endedHere = true
        // An unanswered incoming call is declined; dialling, ringing, active and held calls are
        // terminated.
        if (tracked.incoming && tracked.connectedAt == null) {
            tracked.call.decline(Reason.Declined)
        } else {
            tracked.call.terminate()
        }
    }

    fun toggleMute() {
        val core = core ?: return
        // Flips the flag, then sets the mic to its opposite; no onChange here, the Compose state
        // carries the change.
        muted = !muted
        core.isMicEnabled = !muted
    }

    fun toggleSpeaker() {
        // Without a tracked call routeAudio returns early and only the flag changes, while the
        // wake lock still follows it.
        speaker = !speaker
        routeAudio()
        updateProximity()
    }

    fun toggleHold() {
        val tracked = tracked ?: return
        // Decided from the published phase; the listener then moves the phase through
        // Pausing/Paused or Resuming.
        when (call?.phase) {
            CallPhase.ACTIVE -> tracked.call.pause()
            CallPhase.HELD -> tracked.call.resume()
            else -> Unit
        }
    }

    /** Sends one DTMF digit to the live call (and is a no-op before it connects). */
    fun sendDtmf(key: Char) {
        val tracked = tracked ?: return
        // After sending, the tone is also played locally for 120 ms.
        if (tracked.connectedAt == null) return
        tracked.call.sendDtmf(key)
        core?.playDtmf(key, 120)
    }

    /** Bumps [historyVersion] so the history list reloads. */
    fun historyChanged() {
        // Only increments; observers react to the new value.
        historyVersion++
    }

    // ---- internals --------------------------------------------------------------------

    private fun publish(tracked: Tracked, phase: CallPhase) {
        // A new ActiveCall each time, so Compose sees a changed value; connectedAt is null until
        // answered.
        call =
            ActiveCall(
                id = tracked.id,
                number = tracked.number,
                name = tracked.name,
                incoming = tracked.incoming,
                phase = phase,
                connectedAt = tracked.connectedAt,
            )
    }

    /**
     * Turns away a second invite while one is live, and reports it as a missed
     * incoming call.
     */
    private fun refuseSecond(second: Call) {
        // The address is read before declining. The refused call never gets a Tracked, so its own
        // End and Released later hit the early return in the listener. Its report uses a fresh
        // UUID and the same instant for start and end.
        val remote = second.remoteAddress
        second.decline(Reason.Busy)
        val rung = Instant.now().toString()
        send(
            CallReport(
                deviceCallId = UUID.randomUUID().toString(),
                lineId = lineId(),
                direction = "INCOMING",
                outcome = "MISSED",
                remoteNumber = remote.username ?: remote.asStringUriOnly(),
                remoteName = remote.displayName?.takeIf { it.isNotBlank() },
                startedAt = rung,
                answeredAt = null,
                endedAt = rung,
            ),
        )
    }

    /** Stores the report of a finished call. Does so once per [Tracked]. */
    private fun report(tracked: Tracked, state: Call.State?) {
        // Both End/Error and Released call this; the flag makes the second call a no-op.
        if (tracked.reported) return
        tracked.reported = true
        val info = tracked.call.errorInfo
        // Order matters. Answered wins. An incoming call is DECLINED if hung up here, else MISSED.
        // An outgoing call ended here is CANCELLED. Busy, Declined or DoNotDisturb is BUSY. Any
        // other Error except NotAnswered is FAILED, and the rest is CANCELLED. E.g. an outgoing
        // call rejected as busy arrives as Error but reports BUSY, since that check comes first.
        val outcome =
            when {
                tracked.connectedAt != null -> "ANSWERED"
                tracked.incoming ->
                    if (tracked.endedHere) "DECLINED" else "MISSED"
                tracked.endedHere -> "CANCELLED"
                info.reason == Reason.Busy ||
                    info.reason == Reason.Declined ||
                    info.reason == Reason.DoNotDisturb -> "BUSY"
                state == Call.State.Error && info.reason != Reason.NotAnswered -> "FAILED"
                // Ring time ran out, or the call was given up before it was answered.
                else -> "CANCELLED"
            }
        send(
            CallReport(
                deviceCallId = tracked.id,
                lineId = lineId(),
                direction = if (tracked.incoming) "INCOMING" else "OUTGOING",
                outcome = outcome,
                remoteNumber = tracked.number,
                remoteName = tracked.name,
                startedAt = tracked.startedAt.toString(),
                answeredAt = tracked.answeredAt?.toString(),
                endedAt = Instant.now().toString(),
                durationSeconds = if (tracked.connectedAt != null) tracked.call.duration.coerceAtLeast(0) else 0,
            ),
        )
    }

    private fun send(report: CallReport) {
        // Reports are dropped before start has stored the context.
        val context = appContext ?: return
        CallReports.add(context, report)
    }

    /**
     * Maps the account's errorInfo to a user message. E.g. code 503 with message "Service
     * Unavailable" gives "The provider answered 503 Service Unavailable.", and a blank message
     * gives "The provider answered 503." after trim. Code 0 with no matching reason falls to the
     * unreachable text.
     */
    private fun registrationFailure(account: Account, message: String): String {
        val info = account.errorInfo
        val code = info.protocolCode
        return when {
            info.reason == Reason.IOError || info.reason == Reason.NoResponse ||
                code == 408 ->
                "The provider's server cannot be reached. Check the server name and your connection."
            code == 401 || code == 403 || code == 407 ->
                "The provider refused the username or password. Check them on the Settings tab."
            code == 404 ->
                "The provider does not know this username."
            code != 0 -> {
                val wording = if (message.isBlank()) "" else message
                "The provider answered $code $wording".trim() + "."
            }
            else -> "The provider's server cannot be reached. Check the server name and your connection."
        }
    }

    /** Routes the call's audio to the first available output of the wanted kinds. */
    private fun routeAudio() {
        // Only toggleSpeaker calls this, so a new call starts on the Core's own default route.
        val core = core ?: return
        val tracked = tracked ?: return
        // Only devices able to play sound are candidates.
        val outputs = core.audioDevices.filter { it.hasCapability(AudioDevice.Capabilities.CapabilityPlay) }
        // Speaker mode wants only Speaker; otherwise Bluetooth beats hearing aid, wired headset
        // and headphones, with the earpiece last.
        val preference =
            if (speaker) {
                listOf(AudioDevice.Type.Speaker)
            } else {
                listOf(
                    AudioDevice.Type.Bluetooth,
                    AudioDevice.Type.HearingAid,
                    AudioDevice.Type.Headset,
                    AudioDevice.Type.Headphones,
                    AudioDevice.Type.Earpiece,
                )
            }
        // Takes the first preferred type that has any match, e.g. with Bluetooth and Earpiece both
        // present and speaker off, Bluetooth is chosen.
        val chosen = preference.firstNotNullOfOrNull { type -> outputs.firstOrNull { it.type == type } }
        // No match leaves the current output unchanged.
        if (chosen == null) {
            Log.w(TAG, "No audio output of type $preference")
            return
        }
        tracked.call.outputAudioDevice = chosen
    }

    // Holds the proximity lock while the phone may be at the ear, so the screen turns off there.
    private fun updateProximity() {
        // Every live phase except INCOMING and ENDED counts as possibly at the ear; no call gives
        // null and releases the lock.
        val live = call?.phase
        val nearEarAudio =
            live == CallPhase.ACTIVE || live == CallPhase.DIALING ||
                live == CallPhase.RINGING || live == CallPhase.HELD
        val wantsLock = nearEarAudio && !speaker
        // An early return that also releases the lock.
        if (!wantsLock) return releaseProximity()
        // An already-held lock is left alone, so repeated listener events do not pile up acquires.
        if (proximityLock?.isHeld == true) return
        val context = appContext ?: return
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        // On devices without this wake-lock level the lock is simply skipped.
        if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        @Suppress("DEPRECATION")
        val lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "EvroLin:call")
        lock.setReferenceCounted(false)
        // Held for at most four hours.
        lock.acquire(4 * 60 * 60 * 1000L)
        proximityLock = lock
    }

    private fun releaseProximity() {
        // The timed acquire may have lapsed, so only a held lock is released; the field is cleared
        // either way, and the next need builds a new lock.
        proximityLock?.takeIf { it.isHeld }?.release()
        proximityLock = null
    }

    /**
     * Calls the one onChange callback, if set; assigning onChange replaces any earlier callback.
     */
    private fun changed() {
        onChange?.invoke()
    }

    /**
     * Kept as one instance, so shutdown removes the same object that start added.
     */
    private val listener =
        object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(
                core: Core,
                account: Account,
                state: RegistrationState?,
                message: String,
            ) {
                when (state) {
                    RegistrationState.Ok -> {
                        lineState = LineState.READY
                        lineMessage = null
                    }
                    // A periodic refresh does not move an established line out of READY; None,
                    // Cleared and any other state turn the line OFF.
                    RegistrationState.Progress, RegistrationState.Refreshing ->
                        if (lineState != LineState.READY) lineState = LineState.CONNECTING
                    RegistrationState.Failed -> {
                        lineState = LineState.FAILED
                        lineMessage = registrationFailure(account, message)
                    }
                    else -> {
                        lineState = LineState.OFF
                        lineMessage = null
                    }
                }
                changed()
            }

            override fun onCallStateChanged(
                core: Core,
                linphoneCall: Call,
                state: Call.State?,
                message: String,
            ) {
                // One call at a time: while one is tracked, a second invite is refused.
                val existing = tracked
                // Identity check: a different native Call while one is tracked is refused if it is
                // a new invite and otherwise ignored.
                if (existing != null && existing.call !== linphoneCall) {
                    if (state == Call.State.IncomingReceived) refuseSecond(linphoneCall)
                    return
                }

                // First event for an untracked call: only the three invite states create a
                // Tracked, so stray events for an already released call are dropped.
                val tracked =
                    existing ?: run {
                        // Only an invite creates a call we track.
                        if (state != Call.State.IncomingReceived &&
                            state != Call.State.OutgoingInit &&
                            state != Call.State.OutgoingProgress
                        ) {
                            return
                        }
                        val remote = linphoneCall.remoteAddress
                        val incoming = linphoneCall.dir == Call.Dir.Incoming
                        // An outgoing call keeps the id made in [dial]; others get a new one.
                        val id = (if (incoming) null else dialledId) ?: UUID.randomUUID().toString()
                        Tracked(
                            call = linphoneCall,
                            id = id,
                            incoming = incoming,
                            number = remote.username ?: remote.asStringUriOnly(),
                            name = remote.displayName?.takeIf { it.isNotBlank() },
                        ).also {
                            // The per-call UI state is reset and the mic re-enabled when a call
                            // begins.
                            it.recordFile = recordFile(id)
                            this@Phone.tracked = it
                            muted = false
                            speaker = false
                            recording = false
                            core.isMicEnabled = true
                        }
                    }

                when (state) {
                    Call.State.IncomingReceived, Call.State.IncomingEarlyMedia ->
                        publish(tracked, CallPhase.INCOMING)
                    Call.State.OutgoingInit, Call.State.OutgoingProgress ->
                        publish(tracked, CallPhase.DIALING)
                    Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia ->
                        publish(tracked, CallPhase.RINGING)
                    // Remote holds and re-INVITEs still show ACTIVE; only a local Pausing or
                    // Paused shows HELD.
                    Call.State.Connected, Call.State.StreamsRunning,
                    Call.State.Resuming, Call.State.PausedByRemote,
                    Call.State.UpdatedByRemote, Call.State.Updating -> {
                        // Only the first connected state sets the times, so holds and updates do
                        // not move the answer time.
                        if (tracked.connectedAt == null) {
                            tracked.connectedAt = SystemClock.elapsedRealtime()
                            tracked.answeredAt = Instant.now()
                        }
                        publish(tracked, CallPhase.ACTIVE)
                        // With "record every call" on, recording starts once the streams run.
                        if (
                            state == Call.State.StreamsRunning && !tracked.recorded &&
                            RecordingSettings.recordEveryCall && tracked.recordFile != null
                        ) {
                            // Fires at most once per call, on StreamsRunning, when the setting is
                            // on and a file exists.
                            linphoneCall.startRecording()
                            tracked.recorded = true
                            recording = true
                        }
                    }
                    Call.State.Pausing, Call.State.Paused ->
                        publish(tracked, CallPhase.HELD)
                    Call.State.Error, Call.State.End -> {
                        // Stop any recording as soon as the call ends.
                        if (recording) {
                            // The report is written and ENDED published, but Tracked stays until
                            // Released, so hangUp and the toggles still find it meanwhile.
                            linphoneCall.stopRecording()
                            recording = false
                        }
                        report(tracked, state)
                        publish(tracked, CallPhase.ENDED)
                    }
                    Call.State.Released -> {
                        // Covers a call that reaches Released without End or Error; otherwise the
                        // reported flag makes it a no-op. The recording is then kept or deleted
                        // and all per-call state reset.
                        report(tracked, state)
                        finishRecording(tracked)
                        this@Phone.tracked = null
                        this@Phone.call = null
                        muted = false
                        speaker = false
                        recording = false
                        core.isMicEnabled = true
                    }
                    else -> Unit
                }
                // Runs after every handled event, so the wake lock follows the newly published
                // phase.
                updateProximity()
                changed()
            }
        }
}

/*
 * Stand-in for the linphone SDK (org.linphone.core), a whole SIP and media engine that can't be
 * had here: only the members Phone.kt calls. Registration reports Progress, then Ok when the
 * server's domain resolves on this machine, else Failed with an IOError; calls go through their
 * states with callbacks posted to the main thread; recording writes a real (silent) WAV file for
 * the time recorded. The far end of every call is driven by the host through [FarEnd].
 */
package org.linphone.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress

enum class Reason { None, NoResponse, Forbidden, Declined, NotFound, NotAnswered, Busy, IOError, DoNotDisturb, Unknown }

enum class RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }

enum class TransportType { Udp, Tcp, Tls, Dtls }

class ErrorInfo(val reason: Reason = Reason.None, val protocolCode: Int = 0)

class Address(var username: String?, val domain: String) {
    var displayName: String? = null
    var port: Int = 0
    var transport: TransportType = TransportType.Udp

    fun asStringUriOnly(): String = "sip:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "")
}

class AuthInfo(val username: String, val userid: String?, val password: String?, val domain: String?)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var isRegisterEnabled = false
    var isPushNotificationAllowed = false
    var isRemotePushNotificationAllowed = false
}

class Account(val params: AccountParams) {
    var errorInfo = ErrorInfo()
        internal set
}

class CallParams {
    var isVideoEnabled = false
    var recordFile: String? = null
}

class AudioDevice(val type: Type) {
    enum class Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, Telephony, AuxLine, GenericUsb, Headset, Headphones, HearingAid }
    enum class Capabilities { CapabilityRecord, CapabilityPlay }

    /**
     * Every device here reports play but never record, whatever its type; linphone reports each
     * device's own capabilities.
     */
    fun hasCapability(capability: Capabilities) = capability == Capabilities.CapabilityPlay
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {}
    open fun onCallStateChanged(core: Core, linphoneCall: Call, state: Call.State?, message: String) {}
}

class Factory private constructor() {
    /**
     * Does nothing here; linphone's Factory turns its debug logging on or off under the given tag.
     */
    fun setDebugMode(enable: Boolean, tag: String) {}

    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context) = Core()

    /** `sip:user@domain[:port]`, or null when the text is not such an address. */
    fun createAddress(uri: String): Address? {
        val match = Regex("^sip:(?:([^@:;\\s]+)@)?([A-Za-z0-9.-]+)(?::(\\d+))?$").find(uri) ?: return null
        return Address(match.groupValues[1].ifEmpty { null }, match.groupValues[2]).apply {
            port = match.groupValues[3].toIntOrNull() ?: 0
        }
    }

    /**
     * The ha1 hash and realm are dropped here, while linphone's AuthInfo keeps both.
     */
    fun createAuthInfo(username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?) =
        AuthInfo(username, userid, passwd, domain)

    companion object {
        private val factory = Factory()
        @JvmStatic fun instance() = factory
    }
}

class Core internal constructor() {
    private val listeners = mutableListOf<CoreListenerStub>()
    private val main = Handler(Looper.getMainLooper())
    private val accounts = mutableListOf<Account>()
    private val auth = mutableListOf<AuthInfo>()
    internal val calls = mutableListOf<Call>()
    private var running = false

    var isKeepAliveEnabled = false
    var isVideoCaptureEnabled = false
    var isVideoDisplayEnabled = false
    var isUseRfc2833ForDtmf = true
    var isUseInfoForDtmf = false
    var isMicEnabled = true
    /**
     * Nothing here reads incTimeout, so an unanswered incoming call never times out; linphone ends
     * it after this many seconds.
     */
    var incTimeout = 30
    var defaultAccount: Account? = null
    val accountList: Array<Account> get() = accounts.toTypedArray()
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))

    /**
     * This and the two ringing switches below do nothing here; in linphone they set the SIP
     * User-Agent and turn on native ringing and vibration for incoming calls.
     */
    fun setUserAgent(name: String, version: String) {}
    fun setNativeRingingEnabled(enable: Boolean) {}
    fun setVibrationOnIncomingCallEnabled(enable: Boolean) {}
    fun addListener(listener: CoreListenerStub) { listeners += listener }
    fun removeListener(listener: CoreListenerStub) { listeners -= listener }

    fun start() {
        running = true
        FarEnd.core = this
    }

    fun stop() {
        running = false
        if (FarEnd.core === this) FarEnd.core = null
    }

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)
    fun addAuthInfo(info: AuthInfo) { auth += info }
    fun clearAllAuthInfo() = auth.clear()

    fun addAccount(account: Account) {
        accounts += account
        register(account, RegistrationState.Progress)
    }

    fun clearAccounts() {
        val gone = accounts.toList()
        accounts.clear()
        defaultAccount = null
        gone.forEach { post { notifyRegistration(it, RegistrationState.Cleared, "Registration cleared") } }
    }

    fun refreshRegisters() = accounts.forEach { register(it, RegistrationState.Refreshing) }

    /** Reports [first], then Ok or Failed once the server's name was looked up off the main thread. */
    private fun register(account: Account, first: RegistrationState) {
        if (!account.params.isRegisterEnabled) return
        post { notifyRegistration(account, first, "Registration in progress") }
        val domain = account.params.serverAddress?.domain ?: return
        Thread {
            val reachable = runCatching { InetAddress.getByName(domain) }.isSuccess
            post {
                if (account !in accounts) return@post
                val refusal = FarEnd.registrarRefusal
                if (reachable && refusal != null) {
                    account.errorInfo = ErrorInfo(Reason.Unknown, refusal.first)
                    notifyRegistration(account, RegistrationState.Failed, refusal.second)
                } else if (reachable) {
                    account.errorInfo = ErrorInfo()
                    notifyRegistration(account, RegistrationState.Ok, "Registration successful")
                } else {
                    account.errorInfo = ErrorInfo(Reason.IOError, 0)
                    notifyRegistration(account, RegistrationState.Failed, "io error")
                }
            }
        }.start()
    }

    private fun notifyRegistration(account: Account, state: RegistrationState, message: String) =
        listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }

    internal fun post(block: () -> Unit) {
        main.post(block)
    }

    internal fun notifyCall(call: Call, state: Call.State, message: String = state.name) {
        call.state = state
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
    }

    fun interpretUrl(url: String, applyInternationalPrefix: Boolean): Address? {
        if (url.isBlank() || url.any { it.isWhitespace() }) return null
        val domain = (defaultAccount ?: accounts.firstOrNull())?.params?.serverAddress?.domain ?: return null
        return Factory.instance().createAddress(if (url.startsWith("sip:")) url else "sip:$url@$domain")
    }

    fun createCallParams(call: Call?): CallParams? = CallParams().also { params -> call?.let { params.recordFile = it.recordFile } }

    /** Starts an outgoing call: OutgoingInit is reported at once, the rest from the main loop. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        if (!running) return null
        val call = Call(this, Call.Dir.Outgoing, address, params.recordFile)
        calls += call
        notifyCall(call, Call.State.OutgoingInit)
        post { call.step(Call.State.OutgoingProgress) }
        post { call.step(Call.State.OutgoingRinging) }
        return call
    }

    fun terminateAllCalls() = calls.toList().forEach { it.terminate() }

    /**
     * Plays nothing here, while linphone plays the tone locally for the given duration.
     */
    fun playDtmf(dtmf: Char, durationMs: Int) {}

    /** A call rung in from the far end. */
    internal fun receive(from: Address): Call {
        val call = Call(this, Call.Dir.Incoming, from, null)
        calls += call
        post { call.step(Call.State.IncomingReceived) }
        return call
    }
}

class Call internal constructor(
    private val core: Core,
    val dir: Dir,
    val remoteAddress: Address,
    internal var recordFile: String?,
) {
    enum class Dir { Outgoing, Incoming }

    enum class State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End,
        PausedByRemote, UpdatedByRemote, IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote,
        EarlyUpdating,
    }

    var state = State.Idle
        internal set
    var errorInfo = ErrorInfo()
        private set
    var outputAudioDevice: AudioDevice? = null
    /** DTMF digits sent so far, for the far end to read. */
    val sentDtmf = StringBuilder()

    private var connectedAt = 0L
    private var recordingSince = 0L
    private var recordedMillis = 0L

    /** Whole seconds since the call connected. */
    val duration: Int get() = if (connectedAt == 0L) 0 else ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt()

    private val ended get() = state == State.End || state == State.Error || state == State.Released

    internal fun step(next: State) {
        if (ended) return
        if ((next == State.Connected) && connectedAt == 0L) connectedAt = SystemClock.elapsedRealtime()
        core.notifyCall(this, next)
    }

    private fun connect() {
        core.post { step(State.Connected) }
        core.post { step(State.StreamsRunning) }
    }

    fun accept() = acceptWithParams(CallParams().apply { recordFile = this@Call.recordFile })

    fun acceptWithParams(params: CallParams) {
        if (dir != Dir.Incoming || connectedAt != 0L || ended) return
        recordFile = params.recordFile ?: recordFile
        connect()
    }

    /** The far end answered an outgoing call. */
    internal fun answered() {
        if (dir == Dir.Outgoing && connectedAt == 0L) connect()
    }

    fun decline(reason: Reason) = end(State.End, ErrorInfo(reason, if (reason == Reason.Busy) 486 else 603))

    fun terminate() = end(State.End, ErrorInfo(Reason.None, 0))

    internal fun end(last: State, info: ErrorInfo) {
        if (ended) return
        if (recordingSince != 0L) stopRecording()
        errorInfo = info
        state = last // nothing may follow once the call is over
        core.post {
            core.notifyCall(this, last)
            core.calls -= this
            core.notifyCall(this, State.Released)
        }
    }

    fun pause() {
        if (state != State.StreamsRunning) return
        core.post { step(State.Pausing) }
        core.post { step(State.Paused) }
    }

    fun resume() {
        if (state != State.Paused) return
        core.post { step(State.Resuming) }
        core.post { step(State.StreamsRunning) }
    }

    fun sendDtmf(dtmf: Char) {
        // Only records the digit here; linphone also sends it to the remote party.
        sentDtmf.append(dtmf)
    }

    fun startRecording() {
        if (recordFile == null || recordingSince != 0L) return
        recordingSince = System.currentTimeMillis()
    }

    /** Writes the recorded time as 8 kHz 16-bit mono silence. */
    fun stopRecording() {
        val path = recordFile ?: return
        if (recordingSince == 0L) return
        recordedMillis += System.currentTimeMillis() - recordingSince
        recordingSince = 0L
        val data = (recordedMillis * 16).toInt()
        File(path).parentFile?.mkdirs()
        RandomAccessFile(path, "rw").use { out ->
            out.setLength(0)
            out.write("RIFF".toByteArray()); out.writeInt(Integer.reverseBytes(36 + data))
            out.write("WAVEfmt ".toByteArray()); out.writeInt(Integer.reverseBytes(16))
            out.writeShort(java.lang.Short.reverseBytes(1).toInt()); out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeInt(Integer.reverseBytes(8000)); out.writeInt(Integer.reverseBytes(16000))
            out.writeShort(java.lang.Short.reverseBytes(2).toInt()); out.writeShort(java.lang.Short.reverseBytes(16).toInt())
            out.write("data".toByteArray()); out.writeInt(Integer.reverseBytes(data))
            out.write(ByteArray(data))
        }
    }
}

/** The host's side of every call: the tests ring in, answer, refuse and hang up here. */
object FarEnd {
    @Volatile internal var core: Core? = null

    /** A status code and phrase the provider's registrar answers with instead of accepting, or null. */
    @Volatile var registrarRefusal: Pair<Int, String>? = null

    /** The call the far end takes part in now: the newest one. */
    val call: Call? get() = core?.calls?.lastOrNull()

    fun ringIn(number: String, name: String? = null, domain: String = "localhost"): Call? =
        core?.receive(Address(number, domain).apply { displayName = name })

    fun answer() {
        call?.let { c -> core?.post { c.answered() } }
    }

    /** Refuses an outgoing call that rings, such as with Busy or Declined. */
    fun refuse(reason: Reason) {
        call?.end(Call.State.Error, ErrorInfo(reason, if (reason == Reason.Busy) 486 else 603))
    }

    fun hangUp() {
        call?.end(Call.State.End, ErrorInfo())
    }
}

/*
 * Stand-in for the PJSUA2 Java binding: Endpoint, Account and Call. Instead of SIP over TLS with
 * media, an Account keeps one plain TCP connection to the PBX stand-in (stubs/pbx) and speaks its
 * line protocol there; the PBX's answers drive the same callbacks that pjsua2 makes, on one event
 * thread per Endpoint.
 */
package org.pjsip.pjsua2

import java.io.IOException
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_CALLING
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_EARLY
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_INCOMING
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_NULL
import org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
import org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
import org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE
import org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD

class Endpoint {
    internal val events = Executors.newSingleThreadExecutor { Thread(it, "pjsua2-events").apply { isDaemon = true } }
    internal val accounts = CopyOnWriteArrayList<Account>()
    private var writer: LogWriter? = null
    private val codecs = listOf("opus/48000/2", "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1").map { CodecInfo(it, 128) }
    private val adm = AudDevManager()
    var codecOpusConfig = CodecOpusConfig()

    /** Accounts made on this thread belong to this endpoint, as pjsua2 has one library a process. */
    fun libCreate() = current.set(this)
    fun libInit(cfg: EpConfig) { writer = cfg.logConfig.writer }
    /**
     * The type and config are ignored and no listener opens; 0 comes back every time, whereas
     * pjsua2 creates a transport of that type on the configured port and returns its id.
     */
    fun transportCreate(type: Int, cfg: TransportConfig): Int = 0
    fun libStart() {}
    fun libDestroy() {
        accounts.forEach { it.shutdown() }
        events.shutdown()
        current.remove()
    }
    /**
     * Does nothing in this stub, and neither do the delete methods of Account and Call; in the
     * SWIG binding, delete frees the native object.
     */
    fun delete() {}
    /**
     * A fixed list of four codecs, all starting at priority 128, instead of the codecs that the
     * library has registered.
     */
    fun codecEnum2() = CodecInfoVector2(codecs)
    fun codecSetPriority(id: String, priority: Short) { codecs.first { it.codecId == id }.priority = priority }
    fun audDevManager() = adm
    fun hangupAllCalls() = accounts.forEach { a -> a.calls.values.forEach { runCatching { it.hangup(CallOpParam()) } } }
    /** Registers every line again; the calls stay up. */
    fun handleIpChange(prm: IpChangeParam) = accounts.forEach { it.register() }

    internal fun topCodec() = codecs.filter { it.priority > 0 }.maxByOrNull { it.priority }?.codecId?.substringBefore('/') ?: "?"
    internal fun log(line: String) { writer?.write(LogEntry(line + "\n")) }

    companion object {
        internal val current = ThreadLocal<Endpoint>()
        internal val callIds = AtomicInteger()
    }
}

open class Account {
    internal var endpoint: Endpoint? = null
    private var socket: Socket? = null
    private var out: PrintWriter? = null
    private var register = ""
    @Volatile private var active = false
    @Volatile private var wanted = true
    internal val calls = ConcurrentHashMap<String, Call>()
    internal val offers = ConcurrentHashMap<Int, Pair<String, String>>()
    private val refs = AtomicInteger()

    val info: AccountInfo get() = AccountInfo(active)

    open fun onRegState(prm: OnRegStateParam) {}
    open fun onIncomingCall(prm: OnIncomingCallParam) {}

    fun create(cfg: AccountConfig) {
        val ep = checkNotNull(Endpoint.current.get()) { "no pjsua2 endpoint on this thread" }
        endpoint = ep
        ep.accounts += this
        val cred = cfg.sipConfig.authCreds.first()
        register = "REGISTER ${cred.username} ${cred.data} ${cfg.sipConfig.contactUriParams}".trimEnd()
        val hostPort = (cfg.sipConfig.proxies.firstOrNull() ?: cfg.regConfig.registrarUri)
            .trim('<', '>').substringAfter(':').substringBefore(';').substringAfter('@')
        try {
            val s = Socket()
            s.connect(InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt()), 5_000)
            socket = s
            out = PrintWriter(s.getOutputStream().bufferedWriter(), true)
            Thread({ readLoop(s) }, "pjsua2-account").apply { isDaemon = true }.start()
            register()
        } catch (e: IOException) {
            post { onRegState(OnRegStateParam(503, "Service Unavailable")) }
        }
    }

    internal fun register() { wanted = true; runCatching { send(register) } }

    fun setRegistration(renew: Boolean) {
        if (renew) register() else { wanted = false; send("UNREGISTER") }
    }

    fun shutdown() {
        active = false
        runCatching { socket?.close() }
        endpoint?.accounts?.remove(this)
    }

    fun delete() {}

    internal fun newRef() = "c${refs.incrementAndGet()}"

    @Synchronized
    internal fun send(line: String) {
        val o = out ?: throw IOException("not connected to the registrar")
        endpoint?.log("--> " + if (line === register) line.replace(Regex("^(REGISTER \\S+) \\S+"), "$1 ****") else line)
        o.println(line)
    }

    internal fun post(block: () -> Unit) {
        runCatching { endpoint?.events?.execute { runCatching(block).onFailure { System.err.println("[pjsua2] ${it.message}") } } }
    }

    private fun readLoop(s: Socket) {
        try {
            val reader = s.getInputStream().bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                endpoint?.log("<-- $line")
                val p = line.split(" ", limit = 4)
                when (p[0]) {
                    "REG" -> {
                        val code = p[1].toInt()
                        active = code in 200..299 && wanted
                        post { onRegState(OnRegStateParam(code, line.substringAfter(' ').substringAfter(' '))) }
                    }
                    "OFFER" -> {
                        // The offer's header lines follow, up to a blank line.
                        val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
                            .onEach { endpoint?.log("<-- $it") }.joinToString("\r\n")
                        val id = Endpoint.callIds.incrementAndGet()
                        offers[id] = p[1] to headers
                        post { onIncomingCall(OnIncomingCallParam(id, SipRxData(headers))) }
                    }
                    else -> calls[p.getOrNull(1)]?.fromPbx(p)
                }
            }
        } catch (_: IOException) {}
        if (active) {
            active = false
            calls.values.forEach { c -> post { c.ended(503, "Service Unavailable") } }
            post { onRegState(OnRegStateParam(503, "Service Unavailable")) }
        }
    }
}

open class Call(private val acc: Account, callId: Int) {
    var id = callId
        private set
    private var ref = ""
    private var remoteUri = ""
    private var state = PJSIP_INV_STATE_NULL
    private var lastCode = 0
    private var lastReason = ""
    private var mediaStatus = PJSUA_CALL_MEDIA_NONE
    private val audio = AudioMedia()

    val info: CallInfo
        get() = CallInfo(remoteUri, state, lastCode, lastReason, CallMediaInfoVector(
            if (mediaStatus == PJSUA_CALL_MEDIA_NONE) emptyList()
            else listOf(CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus)),
        ))

    init {
        // An inbound call takes over the offer that the account received under this id.
        acc.offers.remove(callId)?.let { (r, headers) ->
            ref = r
            acc.calls[r] = this
            state = PJSIP_INV_STATE_INCOMING
            remoteUri = Regex("(?im)^From:\\s*(.+)$").find(headers)?.groupValues?.get(1)?.trim().orEmpty()
        }
    }

    open fun onCallState(prm: OnCallStateParam) {}
    open fun onCallMediaState(prm: OnCallMediaStateParam) {}
    open fun onStreamDestroyed(prm: OnStreamDestroyedParam) {}

    fun makeCall(uri: String, prm: CallOpParam) {
        val user = Regex("sips?:([^@;>]+)").find(uri)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("Invalid URI $uri")
        ref = acc.newRef()
        remoteUri = "<$uri>"
        id = Endpoint.callIds.incrementAndGet()
        // Known under its ref before the INVITE goes, so that no answer of the PBX's is missed.
        acc.calls[ref] = this
        try {
            acc.send("INVITE $ref $user")
        } catch (e: IOException) {
            acc.calls.remove(ref)
            throw e
        }
        to(PJSIP_INV_STATE_CALLING)
    }

    fun answer(prm: CallOpParam) {
        if (prm.statusCode in 100..199) {
            acc.send("RING $ref")
            to(PJSIP_INV_STATE_EARLY)
        } else {
            acc.send("ANSWER $ref")
            acc.post { connected() }
        }
    }

    fun hangup(prm: CallOpParam) {
        runCatching { acc.send("BYE $ref") }
        acc.post {
            if (state == PJSIP_INV_STATE_CONFIRMED) ended(200, "Normal call clearing") else ended(487, "Request Terminated")
        }
    }

    fun dialDtmf(digits: String) {
        require(digits.isNotEmpty() && digits.all { it.isDigit() || it in "*#ABCDabcd" }) { "Invalid DTMF digits $digits" }
        acc.send("DTMF $ref $digits")
    }

    /**
     * Media turns LOCAL_HOLD as soon as the HOLD line is sent, without waiting, as pjsua2 does,
     * for the re-INVITE to be answered.
     */
    fun setHold(prm: CallOpParam) { acc.send("HOLD $ref"); acc.post { media(PJSUA_CALL_MEDIA_LOCAL_HOLD) } }
    fun reinvite(prm: CallOpParam) { acc.send("RESUME $ref"); acc.post { media(PJSUA_CALL_MEDIA_ACTIVE) } }

    fun getAudioMedia(idx: Int): AudioMedia =
        if (mediaStatus != PJSUA_CALL_MEDIA_NONE) audio else throw IllegalStateException("the call has no audio")
    fun getMedia(idx: Long): Media = getAudioMedia(idx.toInt())
    /**
     * Every figure is 0 here, as no RTP flows; pjsua2 fills these from the stream's RTCP and
     * jitter buffer.
     */
    fun getStreamStat(idx: Int) = StreamStat()
    /**
     * Names the enabled codec with the highest priority, cut at '/', for example opus from
     * opus/48000/2, instead of the codec negotiated for this call.
     */
    fun getStreamInfo(idx: Int) = StreamInfo(acc.endpoint?.topCodec() ?: "?")
    fun delete() {}

    internal fun fromPbx(p: List<String>) = acc.post {
        when (p[0]) {
            "RINGING" -> if (state == PJSIP_INV_STATE_CALLING) to(PJSIP_INV_STATE_EARLY)
            "ANSWER" -> connected()
            "BYE" -> ended(p[2].toInt(), p.getOrElse(3) { "" })
            "HOLD" -> media(PJSUA_CALL_MEDIA_REMOTE_HOLD)
            "RESUME" -> media(PJSUA_CALL_MEDIA_ACTIVE)
        }
    }

    private fun to(newState: Int) = acc.post {
        if (state == PJSIP_INV_STATE_DISCONNECTED) return@post
        state = newState
        onCallState(OnCallStateParam())
    }

    /**
     * Goes straight to CONFIRMED; pjsua2 passes through CONNECTING between the 2xx and the ACK, a
     * state this stub never reports.
     */
    private fun connected() {
        if (state == PJSIP_INV_STATE_DISCONNECTED || state == PJSIP_INV_STATE_CONFIRMED) return
        state = PJSIP_INV_STATE_CONFIRMED
        onCallState(OnCallStateParam())
        media(PJSUA_CALL_MEDIA_ACTIVE)
    }

    private fun media(status: Int) {
        if (state != PJSIP_INV_STATE_CONFIRMED) return
        mediaStatus = status
        onCallMediaState(OnCallMediaStateParam())
    }

    internal fun ended(code: Int, reason: String) {
        if (state == PJSIP_INV_STATE_DISCONNECTED) return
        acc.calls.remove(ref)
        if (state == PJSIP_INV_STATE_CONFIRMED) onStreamDestroyed(OnStreamDestroyedParam(0))
        lastCode = code
        lastReason = reason
        mediaStatus = PJSUA_CALL_MEDIA_NONE
        state = PJSIP_INV_STATE_DISCONNECTED
        onCallState(OnCallStateParam())
    }
}

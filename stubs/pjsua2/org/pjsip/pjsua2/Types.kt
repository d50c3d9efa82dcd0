/*
 * Stand-in for the PJSUA2 Java binding (org.pjsip.pjsua2), which no registry serves: the
 * settings, parameters, vectors and constants that the softphone core reads and writes, in the
 * shapes it calls them. Nothing here carries audio; see Endpoint.kt for the signalling.
 */
package org.pjsip.pjsua2

object pjsip_transport_type_e { const val PJSIP_TRANSPORT_TLS = 3 }
object pj_qos_type { const val PJ_QOS_TYPE_VOICE = 3 }
object pjmedia_type { const val PJMEDIA_TYPE_AUDIO = 1 }

object pjsua_call_media_status {
    const val PJSUA_CALL_MEDIA_NONE = 0
    const val PJSUA_CALL_MEDIA_ACTIVE = 1
    const val PJSUA_CALL_MEDIA_LOCAL_HOLD = 2
    const val PJSUA_CALL_MEDIA_REMOTE_HOLD = 3
}

object pjsip_inv_state {
    const val PJSIP_INV_STATE_NULL = 0
    const val PJSIP_INV_STATE_CALLING = 1
    const val PJSIP_INV_STATE_INCOMING = 2
    const val PJSIP_INV_STATE_EARLY = 3
    const val PJSIP_INV_STATE_CONNECTING = 4
    const val PJSIP_INV_STATE_CONFIRMED = 5
    const val PJSIP_INV_STATE_DISCONNECTED = 6
}

class StringVector : Iterable<String> {
    private val items = mutableListOf<String>()
    fun add(s: String) { items += s }
    fun clear() = items.clear()
    override fun iterator() = items.iterator()
}

/**
 * scheme, realm and dataType are dropped and only the username and the secret are kept, unlike
 * pjsua2's AuthCredInfo, whose fields all stay readable.
 */
class AuthCredInfo(scheme: String, realm: String, val username: String, dataType: Int, val data: String)

class AuthCredInfoVector : Iterable<AuthCredInfo> {
    private val items = mutableListOf<AuthCredInfo>()
    fun add(c: AuthCredInfo) { items += c }
    override fun iterator() = items.iterator()
}

open class LogWriter {
    open fun write(entry: LogEntry) {}
    /**
     * A no-op here; in the SWIG binding it hands ownership of the writer to the native side.
     */
    fun swigReleaseOwnership() {}
}

class LogEntry(val msg: String)

class LogConfig { var level = 5; var writer: LogWriter? = null }
class UaConfig { var userAgent = ""; val stunServer = StringVector(); var stunIgnoreFailure = false }
class MediaConfig { var noVad = false; var ecOptions = 0 }
class EpConfig { val logConfig = LogConfig(); val uaConfig = UaConfig(); val medConfig = MediaConfig() }
class TransportConfig { var port = 0; var qosType = 0 }

class AccountRegConfig {
    var registrarUri = ""
    var timeoutSec = 300
    var firstRetryIntervalSec = 0
    var retryIntervalSec = 300
    var randomRetryIntervalSec = 10
    var dropCallsOnFail = false
}

class AccountMediaConfig { val transportConfig = TransportConfig(); var srtpUse = 0; var srtpSecureSignaling = 1 }
class AccountIpChangeConfig { var shutdownTp = true; var hangupCalls = false; var reinviteFlags = 0 }
class AccountSipConfig { val authCreds = AuthCredInfoVector(); val proxies = StringVector(); var contactUriParams = "" }

class AccountConfig {
    var idUri = ""
    val regConfig = AccountRegConfig()
    val mediaConfig = AccountMediaConfig()
    val ipChangeConfig = AccountIpChangeConfig()
    val sipConfig = AccountSipConfig()
}

class AccountInfo(val regIsActive: Boolean)
class IpChangeParam { var restartListener = true }
class CallSetting { var audioCount = 1; var videoCount = 0; var flag = 0 }
class CallOpParam(useDefaultCallSetting: Boolean = false) { var statusCode = 0; val opt = CallSetting() }

class OnRegStateParam(val code: Int, val reason: String)
class SipRxData(val wholeMsg: String)
class OnIncomingCallParam(val callId: Int, val rdata: SipRxData)
class OnCallStateParam
class OnCallMediaStateParam
class OnStreamDestroyedParam(val streamIdx: Int)

class CodecInfo(val codecId: String, var priority: Short)
class CodecInfoVector2(private val items: List<CodecInfo>) : Iterable<CodecInfo> by items
class CodecOpusConfig { var sample_rate = 48000; var bit_rate = 0; var packet_loss = 0; var cbr = false }

class AudioDevInfo(val name: String, val inputCount: Int, val outputCount: Int)
class AudioDevInfoVector2(private val items: List<AudioDevInfo>) {
    fun size(): Int = items.size
    operator fun get(i: Int): AudioDevInfo = items[i]
}

class CallMediaInfo(val type: Int, val status: Int)
class CallMediaInfoVector(private val items: List<CallMediaInfo>) {
    fun size(): Int = items.size
    operator fun get(i: Int): CallMediaInfo = items[i]
}

class CallInfo(
    val remoteUri: String,
    val state: Int,
    val lastStatusCode: Int,
    val lastReason: String,
    val media: CallMediaInfoVector,
)

/**
 * These statistics are fixed zeros, whereas pjsua2 reports live RTCP and jitter-buffer figures.
 */
class MathStat { val mean = 0; val max = 0 }
class RtcpStreamStat { val pkt = 0L; val loss = 0; val discard = 0; val jitterUsec = MathStat() }
class RtcpStat { val rxStat = RtcpStreamStat(); val txStat = RtcpStreamStat(); val rttUsec = MathStat() }
class JbufState { val avgDelayMsec = 0; val lost = 0; val discard = 0; val empty = 0 }
class StreamStat { val rtcp = RtcpStat(); val jbuf = JbufState() }
class StreamInfo(val codecName: String)

open class Media

/** A port in the conference bridge. Its links carry nothing; levels are 0. */
open class AudioMedia : Media() {
    val rxLevel = 0
    val txLevel = 0
    fun startTransmit(sink: AudioMedia) {}
    fun stopTransmit(sink: AudioMedia) {}

    companion object {
        @JvmStatic
        fun typecastFromMedia(media: Media): AudioMedia = media as AudioMedia
    }
}

/** One stand-in microphone and one stand-in speaker. */
class AudDevManager {
    private val devices = listOf(
        AudioDevInfo("Stand-in microphone", 1, 0),
        AudioDevInfo("Stand-in speaker", 0, 1),
    )
    val devCount: Int get() = devices.size
    var captureDev = -1
    var playbackDev = -2
    val captureDevMedia = AudioMedia()
    val playbackDevMedia = AudioMedia()
    /**
     * Switches nothing here; pjsua2 moves audio to its null device.
     */
    fun setNullDev() {}
    fun refreshDevs() {}
    fun enumDev2() = AudioDevInfoVector2(devices)
}

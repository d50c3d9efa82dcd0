package ca.ls3.softphone.core

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.IpChangeParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.OnStreamDestroyedParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_call_media_status

class SoftphoneEngine(
    private val listener: EngineListener,
    private val callLog: CallLogStore,
    /** Force the null sound device, e.g. for headless or test runs. */
    private val useNullAudio: Boolean = false,
) {

    private lateinit var endpoint: Endpoint
    private var audioAvailable = false
    /**
     * Android is detected by whether android.os.Build can be loaded.
     */
    private val isAndroid: Boolean = runCatching {
        Class.forName("android.os.Build")
        true
    }.getOrDefault(false)

    private val onLinux: Boolean =
        !isAndroid && (System.getProperty("os.name") ?: "").lowercase().contains("linux")
    private val pjsipLog = PjsipLogWriter()
    private lateinit var sipThread: ExecutorService
    /**
     * Touched only on the pjsip thread, so a plain map is enough.
     */
    private val accounts = mutableMapOf<String, SipAccount>()
    /**
     * Calls are added and removed in pjsua2 callbacks while other code iterates the list. A
     * copy-on-write list gives each iteration a stable snapshot.
     */
    private val activeCalls = CopyOnWriteArrayList<SipCall>()

    /** pjsua2 objects waiting to be deleted on the pjsip thread. See [retire]. */
    private val retired = CopyOnWriteArrayList<Any>()

    /** Called once [start] has brought the engine up. */
    var onStarted: ((SoftphoneEngine) -> Unit)? = null

    /** Diagnostic events as (kind, message). */
    var onDiagnostic: ((String, String) -> Unit)? = null
    @Volatile private var preferredCapture: String? = null
    @Volatile private var preferredPlayback: String? = null
    private var watchdog: ScheduledExecutorService? = null

    /** True between [start] and [stop]. Lines are only rebuilt while this
     *  is set. */
    @Volatile var running = false
        private set
    @Volatile private var lastReconnectAt = 0L

    /** Idempotency flag for an in-progress [stop]. Once true, [addAccount],
     *  [runOnSip] and incoming calls short-circuit. */
    @Volatile private var stopping = false
    private val stopLock = Any()

    /** Bounded wait for [stop] before we give up on the teardown. */
    private val stopTimeoutSeconds = 8L
    private val goodbyeMillis = 400L

    fun start() {
        // Try to move the lines up to 40 times, 15 seconds apart.
        val absorb = Runnable {
            // 40 attempts 15 s apart allow up to ten minutes for a call to end. routeChanged
            // returns false while a call is up or the engine is not running, and true once the
            // lines were moved.
            for (i in 0 until 40) {
                if (routeChanged()) break
                Thread.sleep(15_000)
            }
        }

        // The retry loop sleeps and blocks on runOnSip, so it gets its own daemon thread instead
        // of the pjsip thread or the caller's.
        SipRoute.onChange = { Thread(absorb, "sip-reroute").apply { isDaemon = true }.start() }
        SipRoute.onMoved = { networkChanged() }
        // The worker is not a daemon, so the process stays up until stop shuts the executor down.
        sipThread = Executors.newSingleThreadExecutor { r ->
            Thread(r, "sip-engine")
        }
        runOnSipOrThrow {
            endpoint = Endpoint()
            endpoint.libCreate()

            EpConfig().apply {
                logConfig.level = 3
                if (!isAndroid) logConfig.writer = pjsipLog
                uaConfig.userAgent = "Example-Bridge/0.1"
                uaConfig.stunServer.add("stun.l.google.com:19302")
                uaConfig.stunServer.add("stun1.l.google.com:19302")
                uaConfig.stunIgnoreFailure = true
                medConfig.noVad = true
                // Echo canceller options on Android.
                if (isAndroid) medConfig.ecOptions = 131
            }.also { endpoint.libInit(it) }

            // TLS on an ephemeral port.
            endpoint.transportCreate(
                pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
                TransportConfig().apply {
                    port = 0
                },
            )
            endpoint.libStart()
            configureCodecs()
            // Fall back to the null sound device when there is no real one
            // or the caller asked for it.
            val adm = endpoint.audDevManager()
            // If the device count cannot be read, it counts as no device. A failing setNullDev is
            // ignored.
            val hasDevice = try { adm.devCount > 0 } catch (_: Exception) { false }
            audioAvailable = hasDevice && !useNullAudio
            if (!audioAvailable) {
                try { adm.setNullDev() } catch (_: Exception) {}
            }
            running = true
        }
        startWatchdog()
        onStarted?.invoke(this)
    }

    /** Prefer Opus, then G.711 µ-law and A-law, and tune Opus for 16 kHz
     *  at 24 kb/s. */
    private fun configureCodecs() {
        // The two blocks fail independently, so a missing Opus codec still leaves the priorities
        // set.
        runCatching {
            endpoint.codecEnum2().forEach { codec ->
                val id = codec.codecId
                val prio = when {
                    id.startsWith("opus/")  -> 255
                    id.startsWith("PCMU/")  -> 200
                    id.startsWith("PCMA/")  -> 190
                    else                    -> 0
                }
                // In pjsip, priority 0 disables a codec. Only Opus (255), PCMU (200) and PCMA
                // (190) stay offered, in that order.
                endpoint.codecSetPriority(id, prio.toShort())
            }
        }.onFailure { System.err.println("[engine] codec priorities: ${it.message}") }

        runCatching {
            // Read-modify-write: only these four fields change, and the rest keep the values the
            // endpoint returned.
            val opus = endpoint.codecOpusConfig
            opus.sample_rate = 16000
            opus.bit_rate = 24000
            opus.packet_loss = 10   // expected packet loss, in percent
            opus.cbr = false
            endpoint.codecOpusConfig = opus
        }.onFailure { System.err.println("[engine] opus settings: ${it.message}") }
    }

    /**
     * The device moved networks. Two cases:
     *  - A call is up: move signalling and media to the new interface so
     *    the call survives, at most once every five seconds.
     *  - No call: rebuild the accounts that are down.
     * Runs on the pjsip thread.
     */
    @Volatile private var lastHandoverAt = 0L
    /**
     * Posted, so this may be called from any thread. Without a call it falls back to
     * reconnectHere, which rebuilds only lines that are down and is throttled to once per 10 s.
     */
    fun networkChanged() = postOnSip {
        if (activeCalls.isEmpty()) { reconnectHere("new network"); return@postOnSip }
        val now = System.currentTimeMillis()
        // A second change within 5 s of the last handover is dropped, not queued.
        if (now - lastHandoverAt < 5_000) return@postOnSip   // let it settle
        lastHandoverAt = now
        println("[engine] network changed during a call — moving the call over")
        runCatching {
            endpoint.handleIpChange(IpChangeParam().apply { restartListener = false })
        }.onFailure { onDiagnostic?.invoke("network", "could not move the call to the new network: ${it.message}") }
    }

    /**
     * Log a call-quality summary and post it as JSON to the report
     * endpoint, fire-and-forget on a daemon thread with short timeouts.
     */
    private val reportUrl = "https://softphone-reports.example/bridge/report.php"
    private val reportToken = "REPORT_TOKEN_PLACEHOLDER"

    internal fun reportQuality(fields: Map<String, Any>) {
        val platform = if (isAndroid) "android" else (System.getProperty("os.name") ?: "desktop")
        // Caller fields come after the base keys, so a field with the same key replaces the base
        // value. The linked map keeps insertion order.
        val body = (linkedMapOf<String, Any>(
            "app" to "example-softphone",
            "where" to "call-quality",
            "version" to AppVersion.value,
            "platform" to platform,
            "when" to System.currentTimeMillis(),
        ) + fields).entries.joinToString(",", "{", "}") { (k, v) ->
            val rendered = when (v) {
                is Number, is Boolean -> v.toString()
                else -> "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            }
            "\"$k\":$rendered"
        }
        System.out.println("[engine] call quality $body")
        Thread {
            runCatching {
                val conn = URL(reportUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Softphone-Token", reportToken)
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reading the response code makes HttpURLConnection complete the exchange. The
                // value is unused, and any failure is dropped.
                conn.responseCode
                conn.disconnect()
            }
        }.apply { isDaemon = true }.start()
    }

    /** List the machine's real playback + capture devices. */
    fun audioDevices(): List<AudioDevice> {
        val out = mutableListOf<AudioDevice>()
        runOnSip {
            runCatching {
                val adm = endpoint.audDevManager()
                if (activeCalls.isEmpty()) {
                    adm.refreshDevs()
                }
                val infos = adm.enumDev2()
                for (i in 0 until infos.size()) {
                    val info = infos[i]
                    out += AudioDevice(i, info.name, info.inputCount > 0, info.outputCount > 0)
                }
            }.onFailure { System.err.println("[engine] audio devices: ${it.message}") }
        }
        return out
    }

    /** Remember the operator's chosen devices and make them effective now.
     *  A device can be absent when this runs, so the preferences are
     *  applied again whenever a call is answered or placed. */
    fun setAudioDevices(captureName: String?, playbackName: String?) = postOnSip {
        preferredCapture = captureName
        preferredPlayback = playbackName
        applyPreferredAudioDevices()
    }

    /** Re-point the audio devices at the operator's preferences.
     *
     *  On Linux with no preference set, pjsua2's default devices
     *  (capture -1, playback -2) are left untouched. */
    internal fun applyPreferredAudioDevices(scan: Boolean = activeCalls.isEmpty()) {
        runCatching {
            val adm = endpoint.audDevManager()
            // On Linux with no preference and both devices already at the defaults, nothing is
            // touched, not even a rescan.
            if (onLinux &&
                preferredCapture == null &&
                preferredPlayback == null &&
                runCatching { adm.captureDev == DEFAULT_CAPTURE_DEV && adm.playbackDev == DEFAULT_PLAYBACK_DEV }.getOrDefault(false)
            ) {
                return@runCatching
            }
            if (scan) {
                runCatching { adm.refreshDevs() }
            }
            val devices = audioDevicesUnlocked(adm)
            val capture = preferredCapture?.let { wanted ->
                devices.firstOrNull { it.canCapture && it.name == wanted }
            }
            // With no preference, or a preferred name that is not present, the default id is used:
            // -1 for capture, -2 for playback.
            val captureId = capture?.id ?: DEFAULT_CAPTURE_DEV
            // Set only when the value changes, so note fires only then. A failed read counts as a
            // change.
            if (runCatching { adm.captureDev }.getOrNull() != captureId) {
                adm.captureDev = captureId
                note("microphone", capture?.name, wanted = preferredCapture)
            }
            val playback = preferredPlayback?.let { wanted ->
                devices.firstOrNull { it.canPlay && it.name == wanted }
            }
            val playbackId = playback?.id ?: DEFAULT_PLAYBACK_DEV
            if (runCatching { adm.playbackDev }.getOrNull() != playbackId) {
                adm.playbackDev = playbackId
                note("sound", playback?.name, wanted = preferredPlayback)
            }
        }.onFailure { System.err.println("[engine] audio device: ${it.message}") }
    }

    /** Say what was actually used, including a fallback to the system
     *  default the operator never chose. */
    private fun note(what: String, using: String?, wanted: String?) {
        val line = when {
            using != null -> "$what on $using"
            wanted != null -> "$what on the system default — $wanted is not connected"
            else -> "$what on the system default"
        }
        println("[engine] $line")
        onDiagnostic?.invoke("audio-device", line)
    }

    /**
     * Does not switch threads, so the caller must already be on the pjsip thread. The list index
     * is the device id given to captureDev and playbackDev.
     */
    private fun audioDevicesUnlocked(adm: AudDevManager): List<AudioDevice> {
        val infos = adm.enumDev2()
        return (0 until infos.size()).map { i ->
            val info = infos[i]
            AudioDevice(i, info.name, info.inputCount > 0, info.outputCount > 0)
        }
    }

    /** Rebuild the accounts whose registration is down, on the pjsip thread. */
    fun reconnect(reason: String) = postOnSip { reconnectHere(reason) }

    private fun reconnectHere(reason: String) {
        if (!running || activeCalls.isNotEmpty()) return
        // With no accounts this passes, stamps the throttle and rebuilds nothing. Otherwise at
        // least one line must be down.
        if (accounts.isNotEmpty() && accountsDown() == 0) return
        val now = System.currentTimeMillis()
        // At most one rebuild every 10 s, whether the trigger is a network change, the watchdog or
        // reconnect.
        if (now - lastReconnectAt < 10_000) return
        lastReconnectAt = now
        println("[engine] reconnecting ($reason)")
        // Rebuild only the lines that are actually down.
        accounts.toList().forEach { (label, acc) ->
            val down = runCatching { !acc.info.regIsActive }.getOrDefault(true)
            if (down) {
                val cfg = acc.cfg
                runCatching { acc.setRegistration(false) }
                runCatching { acc.shutdown() }
                // Removed before createAccount, whose duplicate-label check would otherwise skip
                // the rebuild. cfg is read first because acc is deleted before the new account is
                // made.
                accounts.remove(label)
                runCatching { acc.delete() }
                runCatching { createAccount(cfg) }
                    .onFailure { System.err.println("[engine] rebuild $label: ${it.message}") }
            }
        }
    }

    /** Move the lines onto the current route. Returns false when nothing
     *  was moved (engine not running or a call is up). */
    fun routeChanged(): Boolean {
        var changed = false
        runOnSip {
            if (!running || activeCalls.isNotEmpty()) return@runOnSip
            // Every line is rebuilt, not only the down ones, because each account's proxy list is
            // fixed from SipRoute when it is created.
            accounts.toList().forEach { (label, acc) ->
                val cfg = acc.cfg
                runCatching { acc.setRegistration(false) }
                runCatching { acc.shutdown() }
                accounts.remove(label)
                runCatching { acc.delete() }
                runCatching { createAccount(cfg) }
                    .onFailure { System.err.println("[engine] reroute $label: ${it.message}") }
            }
            println("[engine] lines now go ${if (SipRoute.proxy != null) "through the VPN" else "direct"}")
            changed = true
        }
        return changed
    }

    private fun accountsDown(): Int =
        accounts.values.count { runCatching { !it.info.regIsActive }.getOrDefault(true) }

    /**
     * Periodic recovery every 15 seconds, run on the pjsip thread: log the
     * audio levels during a desktop call, and rebuild the lines when a
     * registration is down.
     */
    private fun startWatchdog() {
        watchdog?.shutdownNow()
        watchdog = Executors
            .newSingleThreadScheduledExecutor { r -> Thread(r, "sip-watchdog").apply { isDaemon = true } }
            .also { exec ->
                exec.scheduleWithFixedDelay({
                    // Fixed delay plus a blocking runOnSip means the next tick comes 15 s after
                    // this one ends, so ticks never overlap.
                    runCatching {
                        runOnSip {
                            // Media levels on every tick while a call is up.
                            if (activeCalls.isNotEmpty() && !isAndroid) runCatching {
                                val adm = endpoint.audDevManager()
                                println("[engine] levels speaker=${adm.playbackDevMedia.rxLevel} mic=${adm.captureDevMedia.txLevel}")
                            }
                            if (accounts.isEmpty()) return@runOnSip
                            if (accountsDown() == 0) return@runOnSip   // healthy: do nothing
                            reconnectHere("registration is down")
                        }
                    }.onFailure { System.err.println("[engine] watchdog: ${it.message}") }
                }, 15, 15, TimeUnit.SECONDS)
            }
    }

    private fun stopWatchdog() { watchdog?.shutdownNow(); watchdog = null }

    fun stop() {
        synchronized(stopLock) {
            // stopping is never reset, so a second stop returns here and this instance keeps
            // refusing runOnSip, addAccount and incoming calls afterwards.
            if (stopping) return
            stopping = true
        }
        // Cleared before teardown is queued, so a reconnect or reroute still waiting in the queue
        // returns without rebuilding lines.
        running = false
        stopWatchdog()
        // Drop the public hooks so nothing is reported from the dying
        // SIP thread.
        onStarted = null
        onDiagnostic = null
        if (!::sipThread.isInitialized) return
        val stopFuture = runCatching {
            // Submitted directly rather than through runOnSip, which returns at once now that
            // stopping is set. Tasks queued earlier still run before it on the single worker.
            sipThread.submit(Runnable {
                runCatching { teardown() }
                    .onFailure { System.err.println("[engine] stop: ${it.message}") }
            })
        }.getOrNull()
        try {
            // Waits at most stopTimeoutSeconds (8 s). On a timeout the error is logged and the
            // executor is still shut down, which lets a running teardown finish but takes no new
            // work.
            stopFuture?.get(stopTimeoutSeconds, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            System.err.println("[engine] stop did not finish: ${t.message}")
        }
        runCatching { sipThread.shutdown() }
    }

    /** Runs on the pjsip thread. Order matters: hang up calls, drop our
     *  references, give pjsip a moment to send the goodbyes, release
     *  retired pjsua2 handles, then destroy. */
    private fun teardown() {
        if (!::endpoint.isInitialized) return
        // Snapshot, then clear, so every later activeCalls check sees no call while the hang-ups
        // below are in flight.
        val liveCalls = activeCalls.toList()
        activeCalls.clear()
        for (call in liveCalls) {
            runCatching {
                call.localHangup = true
                call.hangup(CallOpParam())
            }
        }
        runCatching { endpoint.hangupAllCalls() }
        val liveAccounts = accounts.values.toList()
        accounts.clear()
        for (acc in liveAccounts) runCatching { acc.setRegistration(false) }
        // The pause runs only when there is a hang-up or un-REGISTER to send. It gives them
        // goodbyeMillis (400 ms) to go out before the objects are deleted and the library
        // destroyed.
        if (liveAccounts.isNotEmpty() || liveCalls.isNotEmpty()) {
            runCatching { Thread.sleep(goodbyeMillis) }
        }
        for (acc in liveAccounts) {
            runCatching { acc.shutdown() }
            runCatching { acc.delete() }
        }
        for (call in liveCalls) runCatching { call.delete() }
        // Anything retired whose queued delete has not run yet is deleted here, because these
        // deletes must come before libDestroy.
        val retiredNow = retired.toList()
        retired.clear()
        for (obj in retiredNow) {
            runCatching {
                when (obj) {
                    is Account -> obj.delete()
                    is Call -> obj.delete()
                }
            }
        }
        // Release Java ownership of the log writer before the library is destroyed.
        if (!isAndroid) runCatching { pjsipLog.swigReleaseOwnership() }
        runCatching { endpoint.libDestroy() }
            .onFailure { System.err.println("[engine] libDestroy: ${it.message}") }
        runCatching { endpoint.delete() }
    }

    /** Objects to destroy are parked here and deleted later on the pjsip
     *  thread, once that thread is no longer inside them. */
    private fun retire(obj: Any) {
        // The list lets teardown find objects whose queued delete has not run yet. An entry leaves
        // it only after its delete was attempted.
        retired += obj
        postOnSip {
            runCatching {
                when (obj) {
                    is Account -> obj.delete()
                    is Call -> obj.delete()
                }
            }
            retired -= obj
        }
    }

    // ---------- Events posted onto the pjsip thread ----------------------

    /** Fire-and-forget: enqueue [block] for the pjsip thread. Exceptions are
     *  logged inside the wrapper so the caller is never hit by a stray
     *  pjsip exception. Safe to use from the pjsip thread itself, where
     *  blocking would deadlock. */
    fun postOnSip(block: () -> Unit) {
        // A submit before start (the lateinit access throws) or after stop (the executor refuses)
        // is caught here, and the block is silently dropped.
        runCatching {
            sipThread.submit(Runnable {
                try {
                    block()
                } catch (e: Exception) {
                    System.err.println("[engine] ${e.message}")
                }
            })
        }
    }

    /** Block until [block] runs on the pjsip thread.
     *
     *  If [stop] is in progress, returns immediately — the engine is being
     *  destroyed and any further request would either race the destroy or
     *  reach a half-dead endpoint. */
    fun runOnSip(block: () -> Unit) {
        // Every result-returning caller depends on this early return: once stop has begun,
        // audioDevices gives an empty list, accountLabels an empty set and routeChanged false.
        // Never call this from the pjsip thread itself, because get() would wait on the single
        // worker that is running the caller.
        if (stopping || !::sipThread.isInitialized) return
        runCatching {
            sipThread.submit(Runnable {
                try {
                    block()
                } catch (e: Exception) {
                    System.err.println("[engine] ${e.message}")
                }
            }).get()
        }.onFailure { System.err.println("[engine] ${it.message}") }
    }

    /** Like [runOnSip] but propagates exceptions to the caller. Used by
     *  [start], where a setup failure must not be silently logged. */
    private fun runOnSipOrThrow(block: () -> Unit) {
        try {
            // Unwraps the ExecutionException so start throws the original setup error.
            sipThread.submit(Runnable { block() }).get()
        } catch (e: ExecutionException) {
            throw (e.cause ?: e)
        }
    }

    // ---------- Account management ---------------------------------------

    fun addAccount(cfg: AccountConfigData) {
        if (stopping) return
        // Throws IllegalStateException before start. After stop it returns quietly above. Create
        // failures are only logged, because the work is posted.
        check(running) { "The phone engine is not running, so ${cfg.label} cannot register." }
        addAccountInternal(cfg)
    }

    private fun addAccountInternal(cfg: AccountConfigData) = postOnSip { createAccount(cfg) }

    /** Labels of the accounts the engine currently holds. */
    fun accountLabels(): Set<String> {
        var out: Set<String> = emptySet()
        runOnSip { out = accounts.keys.toSet() }
        return out
    }

    private fun createAccount(cfg: AccountConfigData) {
        // A label already present is ignored, so every rebuild removes the old entry from accounts
        // before calling this.
        if (cfg.label in accounts) return
        val acc = SipAccount(cfg, this)
        acc.create(buildAccountConfig(cfg))
        // Stored only after create succeeds. A failing create leaves no entry and throws to the
        // caller.
        accounts[cfg.label] = acc
    }

    private fun buildAccountConfig(cfg: AccountConfigData): AccountConfig = AccountConfig().apply {
        // sips URIs and a TLS registrar, matching the only transport created in start.
        idUri = "sips:${cfg.extension}@${cfg.server}"
        regConfig.registrarUri = "sips:${cfg.server}:${cfg.port};transport=tls"
        regConfig.timeoutSec = 300
        // Retry five seconds after losing registration, then every half
        // minute, without dropping calls.
        regConfig.firstRetryIntervalSec = 5
        regConfig.retryIntervalSec = 30
        // Adds up to 5 s of random spread to the retries so several lines do not retry in step.
        regConfig.randomRetryIntervalSec = 5
        regConfig.dropCallsOnFail = false
        // Mark media packets as voice traffic.
        mediaConfig.transportConfig.qosType = pj_qos_type.PJ_QOS_TYPE_VOICE
        // SRTP optional.
        mediaConfig.srtpUse = 1
        // SRTP requires a secure (TLS) signalling transport.
        mediaConfig.srtpSecureSignaling = 1
        // On an IP change: shut the old transport down, keep calls up and
        // re-INVITE them with these call flags.
        ipChangeConfig.apply {
            shutdownTp = true
            hangupCalls = false
            reinviteFlags = 50
        }
        sipConfig.authCreds.add(
            AuthCredInfo("digest", "*", cfg.extension, 0, cfg.password),
        )
        sipConfig.proxies.clear()
        // Read from SipRoute at creation time, so a route change only reaches an account that is
        // rebuilt.
        SipRoute.proxy?.let { sipConfig.proxies.add(it) }
        // Signal DND via `;dnd=1` on the Contact we advertise.
        sipConfig.contactUriParams = dndParam(cfg.label)
    }

    /** SIP URI param fragment for the current DND state of [label]. Empty
     *  when not in DND so the Contact stays unchanged for the common case. */
    private fun dndParam(label: String) = if (label in dndLabels) ";dnd=1" else ""
    /**
     * Read and written only on the pjsip thread, through postOnSip and createAccount, so a plain
     * set is enough.
     */
    private val dndLabels = mutableSetOf<String>()
    /** Labels whose DND state changed while a call was in progress. The
     *  re-REGISTER is deferred until the last call ends. */
    private val dndPending = mutableSetOf<String>()

    /** Set which profiles are currently in DND. */
    fun setDoNotDisturbLabels(labels: Set<String>) = postOnSip {
        // Changes only the Contact of accounts created afterwards. Live registrations keep their
        // current Contact.
        dndLabels.clear(); dndLabels.addAll(labels)
    }

    /** Toggle DND on [label] live. Re-registers right away when no call is
     *  in progress; otherwise stashes a pending flag that [applyPendingDnd]
     *  flushes once the last call ends. No-op when the state didn't
     *  actually change. */
    fun setDoNotDisturb(label: String, on: Boolean) = postOnSip {
        // add and remove return whether the set changed, so repeating the current state does
        // nothing.
        val changed = if (on) dndLabels.add(label) else dndLabels.remove(label)
        if (!changed) return@postOnSip
        if (activeCalls.isEmpty()) {
            reregisterForDnd(listOf(label))
        } else {
            // A rebuild deletes the account the call belongs to, so the change waits in
            // dndPending.
            dndPending.add(label)
        }
    }

    /** Flush deferred DND re-registration once the last call ends. */
    internal fun applyPendingDnd() = postOnSip {
        // Posted from the DISCONNECTED handler after that call has left activeCalls. It keeps
        // waiting if another call is still up.
        if (dndPending.isEmpty() || activeCalls.isNotEmpty()) return@postOnSip
        val pending = dndPending.toList()
        dndPending.clear()
        reregisterForDnd(pending)
    }

    /** Drop the named accounts and bring fresh copies up a moment later
     *  with the updated Contact URI. */
    private fun reregisterForDnd(labels: List<String>) {
        // Labels without an account are skipped, and nothing is recreated for them.
        val old = labels.mapNotNull { accounts[it] }
        val configs = old.map { it.cfg }
        old.forEach {
            runCatching { it.setRegistration(false) }
            runCatching { it.shutdown() }
        }
        labels.forEach(accounts::remove)
        old.forEach { runCatching { it.delete() } }
        // Wait a little before re-creating the accounts on the pjsip thread.
        Thread({
            try { Thread.sleep(1_200) } catch (_: InterruptedException) {}
            postOnSip {
                configs.forEach { cfg ->
                    runCatching { createAccount(cfg) }
                        .onFailure { e -> onDiagnostic?.invoke("dnd", "${cfg.label} did not come back: ${e.message}") }
                }
            }
        }, "dnd-reregister").apply { isDaemon = true }.start()
    }

    fun removeAccount(label: String) = postOnSip {
        accounts.remove(label)?.let { acc ->
            // Best-effort unregister before the account goes away.
            runCatching { acc.setRegistration(false) }
            runCatching { acc.shutdown() }
            runCatching { acc.delete() }
        }
    }

    // ---------- Call control ---------------------------------------------

    fun answer(callId: Int) = withCall(callId) { call ->
        // Rescan the devices only when this is the only call.
        applyPreferredAudioDevices(activeCalls.size <= 1)
        call.answer(CallOpParam().apply { statusCode = 200 })
    }

    fun hangup(callId: Int) = withCall(callId) { call ->
        // Mark first so onCallState doesn't report our own hang-up as a
        // failed outgoing call.
        call.localHangup = true
        call.hangup(CallOpParam())
    }

    fun sendDtmf(callId: Int, digits: String) = withCall(callId) { call ->
        runCatching { call.dialDtmf(digits) }
            .onFailure { onDiagnostic?.invoke("dtmf", "could not send $digits: ${it.message}") }
    }

    /** The call's audio media, or null when it has none. */
    private fun callAudio(call: SipCall): AudioMedia? =
        runCatching { call.getAudioMedia(-1) }.getOrNull()

    fun setMuted(callId: Int, muted: Boolean) = withCall(callId) { call ->
        call.muted = muted
        runCatching {
            val aud = callAudio(call) ?: return@runCatching
            val capture = endpoint.audDevManager().captureDevMedia
            if (muted) capture.stopTransmit(aud) else capture.startTransmit(aud)
        }.onFailure { onDiagnostic?.invoke("audio", "could not ${if (muted) "mute" else "unmute"}: ${it.message}") }
    }

    fun setHold(callId: Int, held: Boolean) = withCall(callId) { call ->
        runCatching {
            if (held) call.setHold(CallOpParam())
            else call.reinvite(CallOpParam().apply { opt.audioCount = 1; opt.videoCount = 0; opt.flag = 1 })
        }.onFailure {
            onDiagnostic?.invoke("hold", "could not ${if (held) "hold" else "resume"}: ${it.message}")
            // Sends the previous state back so the UI returns to it.
            listener.onCallHold(callId, !held)
        }
    }

    /** Place an outbound call as a SIPS URI on the account's server. Returns
     *  immediately; progress arrives through onCallState. A failure is
     *  reported as a diagnostic and a DISCONNECTED state for call -1. */
    fun placeCall(accountLabel: String, number: String) = postOnSip {
        // An unknown label produces only a diagnostic, and no state reaches the listener.
        val acc = accounts[accountLabel] ?: run {
            onDiagnostic?.invoke("outgoing-failed", "no account called $accountLabel")
            return@postOnSip
        }
        val uri = "sips:${number}@${acc.cfg.server}:${acc.cfg.port}"
        applyPreferredAudioDevices()
        onDiagnostic?.invoke("outgoing", "$accountLabel -> $uri")
        runCatching {
            val call = SipCall(acc, -1, this)
            call.companyTag = acc.cfg.label.takeIf { it.isNotBlank() }
            call.makeCall(uri, CallOpParam(true))
            // Tracked only after makeCall succeeds. A failed call has no real id, so the listener
            // gets -1.
            activeCalls += call
        }.onFailure {
            val reason = it.message ?: it.toString()
            onDiagnostic?.invoke("outgoing-failed", "$uri: $reason")
            listener.onCallState(-1, "DISCONNECTED")
        }
    }

    /** Ids of the calls whose audio is linked together. */
    private val conference = CopyOnWriteArraySet<Int>()

    /** Link two calls' audio so the parties hear each other. */
    fun mergeCalls(first: Int, second: Int) = postOnSip {
        // A merge replaces any earlier conference, and only these two ids are linked.
        conference.clear(); conference.addAll(listOf(first, second))
        linkConference()
    }

    /** Re-wire the audio between every leg of the conference. Called when
     *  the calls are merged and again whenever a leg's media comes up. */
    internal fun linkConference() {
        val legs = activeCalls.filter { it.id in conference }
        if (legs.size < 2) return
        // Each leg transmits to every other leg: two legs give two links, three would give six.
        for (from in legs) for (to in legs) {
            if (from === to) continue
            val a = callAudio(from) ?: continue
            val b = callAudio(to) ?: continue
            runCatching { a.startTransmit(b) }
                .onFailure { onDiagnostic?.invoke("audio", "could not join the calls: ${it.message}") }
        }
    }

    internal fun leaveConference(callId: Int) {
        // A conference left with one leg is dissolved.
        if (conference.remove(callId) && conference.size < 2) conference.clear()
    }

    /** Hang up every call currently tracked, regardless of state. Marks
     *  each as a local hang-up first. */
    fun hangupAll() = postOnSip {
        // Marked first so none of these is reported as a failed outgoing call. hangupAllCalls also
        // ends calls that are not in activeCalls.
        for (call in activeCalls) call.localHangup = true
        endpoint.hangupAllCalls()
    }

    private fun withCall(callId: Int, block: (SipCall) -> Unit) = postOnSip {
        activeCalls.firstOrNull { it.id == callId }?.let(block)
    }

    // ---------- Per-account SIP callbacks --------------------------------

    inner class SipAccount(
        val cfg: AccountConfigData,
        private val engine: SoftphoneEngine,
    ) : Account() {
        override fun onRegState(prm: OnRegStateParam) {
            // Registered only on a 2xx that left the registration active.
            val ok = prm.code in 200..299 && info.regIsActive
            listener.onRegistrationState(cfg.label, ok, "${prm.code} ${prm.reason}")
        }

        override fun onIncomingCall(prm: OnIncomingCallParam) {
            // Ignore calls that arrive while the engine is stopping.
            if (stopping) return
            val call = SipCall(this, prm.callId, engine)
            // Added before the 180 is sent, so answer finds this call. When it is the only call,
            // answer's size check (<= 1) allows a device rescan.
            activeCalls += call
            val ci = call.info
            // The name is the text in the first pair of double quotes. The number is the user part
            // of a sip: or sips: URI, or else the whole URI. "Front Desk"
            // <sips:2001@host;transport=tls> gives Front Desk and 2001.
            val name = Regex("\"([^\"]*)\"").find(ci.remoteUri)?.groupValues?.get(1).orEmpty()
            val num = Regex("sips?:([^@;>]+)").find(ci.remoteUri)?.groupValues?.get(1) ?: ci.remoteUri
            // Split any queue/company tag off the display name.
            val (qTag, cTag, disp) = parseQueueTag(name)
            // Fall back to an `X-Queue` header for the queue name.
            val queue = qTag
                ?: Regex("(?im)^X-Queue:\\s*(.+)$").find(prm.rdata.wholeMsg)?.groupValues?.get(1)?.trim()
            // Without a company tag, fall back to the account's label.
            call.queueTag = queue
            call.companyTag = cTag ?: cfg.label.takeIf { it.isNotBlank() }
            // Customer page link from an X-Customer-URL header.
            val customerUrl = Regex("(?im)^X-Customer-URL:\\s*(https?://\\S+)\\s*$")
                .find(prm.rdata.wholeMsg)?.groupValues?.get(1)
            call.customerUrlTag = customerUrl
            // Ad attribution from an X-Ad-Source header.
            val adSource = Regex("(?im)^X-Ad-Source:\\s*([a-z0-9_-]+)\\s*$")
                .find(prm.rdata.wholeMsg)?.groupValues?.get(1)
            call.adSourceTag = adSource
            // Send 180 Ringing right away.
            try {
                // A failed 180 is ignored, and the listener is still told about the call.
                call.answer(CallOpParam().apply { statusCode = 180 })
            } catch (_: Exception) {}
            listener.onIncomingCall(
                IncomingCall(
                    callId = prm.callId,
                    callerName = disp,
                    callerNumber = num,
                    company = cfg.label,
                    queue = queue,
                    displayCompany = cTag,
                    customerUrl = customerUrl,
                    adSource = adSource,
                ),
            )
        }
    }

    // ---------- Per-call callbacks ---------------------------------------

    inner class SipCall(
        acc: Account,
        callId: Int,
        private val engine: SoftphoneEngine,
    ) : Call(acc, callId) {
        private var startedAt = System.currentTimeMillis()
        private var answeredAt = 0L
        private var remoteName = ""
        private var remoteNum = ""
        /** Queue tag for this call. */
        internal var queueTag: String? = null
        /** Company tag (or the account label) for this call. */
        internal var companyTag: String? = null
        /** Customer page URL from the X-Customer-URL header. */
        internal var customerUrlTag: String? = null
        /** Ad source from the X-Ad-Source header of the inbound INVITE. */
        internal var adSourceTag: String? = null

        /** Quality segment counter and when the current segment began. */
        private var segment = 0
        private var segmentStartedAt = 0L
        /** Set when we hung the call up ourselves. */
        internal var localHangup = false
        /** Per-call mute state, honoured when the call's media comes up. */
        internal var muted = false

        // Calls we place are created with id -1.
        private val outgoing = callId == -1

        override fun onCallState(prm: OnCallStateParam) {
            val ci = info
            // Pick up the display name, splitting off any queue/company tag.
            Regex("\"([^\"]*)\"").find(ci.remoteUri)?.groupValues?.get(1)?.let { name ->
                val (qTag, cTag, disp) = parseQueueTag(name)
                remoteName = disp
                // Tags are only taken from inbound calls.
                if (!outgoing) {
                    // Only inbound calls take tags from the name, and a state without a tag keeps
                    // the earlier one.
                    if (qTag != null) queueTag = qTag
                    if (cTag != null) companyTag = cTag
                }
            }
            Regex("sips?:([^@;>]+)").find(ci.remoteUri)?.groupValues?.get(1)?.let { remoteNum = it }
            when (ci.state) {
                pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                    answeredAt = System.currentTimeMillis()
                    listener.onCallState(id, "CONFIRMED")
                }
                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED -> {
                    // Removed first so applyPendingDnd, reconnects and conference linking no
                    // longer count this call.
                    activeCalls -= this
                    engine.leaveConference(id)
                    runCatching {
                        // A call we placed that ended before it was answered.
                        if (outgoing && answeredAt == 0L && !localHangup) {
                            val why = runCatching { "${ci.lastStatusCode} ${ci.lastReason}" }
                                .getOrDefault("ended before it was answered")
                            engine.onDiagnostic?.invoke("outgoing-failed", "$remoteNum: $why")
                        }
                        listener.onCallState(id, "DISCONNECTED")
                        val entry = CallLogEntry(
                            timestamp = startedAt,
                            direction = if (outgoing) "out" else "in",
                            name = remoteName,
                            number = remoteNum,
                            answered = answeredAt > 0,
                            durationSec = if (answeredAt > 0) ((System.currentTimeMillis() - answeredAt) / 1000).toInt() else 0,
                            queue = queueTag,
                            company = companyTag,
                            customerUrl = customerUrlTag,
                            adSource = adSourceTag,
                        )
                        callLog.add(entry)
                        listener.onCallEnded(entry)
                    }.onFailure { System.err.println("[engine] call ended: ${it.message}") }
                    // Flush any DND re-registration deferred during the call.
                    engine.applyPendingDnd()
                    // Retired rather than deleted here, because this callback is still running on
                    // the object and has just read its fields.
                    retire(this)
                }
                else -> listener.onCallState(id, stateName(ci.state))
            }
        }

        override fun onStreamDestroyed(prm: OnStreamDestroyedParam) {
            // One sample per media stream, at teardown: pjsip's own
            // counters — packet loss/discard, jitter, RTT, jitter-buffer
            // behaviour.
            runCatching {
                // Streams of an unanswered call are not reported.
                if (answeredAt == 0L) return
                val idx = prm.streamIdx
                val st = getStreamStat(idx)
                val rx = st.rtcp.rxStat
                val tx = st.rtcp.txStat
                val jb = st.jbuf
                val codec = runCatching { getStreamInfo(idx).codecName }.getOrDefault("?")
                val now = System.currentTimeMillis()
                // Segments are back to back, and the first starts at the answer. If the call is
                // answered at 0 and streams are destroyed at 62 s and 150 s, segment 1 is 62 s,
                // segment 2 is 88 s, and call_seconds is 150.
                val segStart = if (segmentStartedAt > 0) segmentStartedAt else answeredAt
                val segSeconds = (now - segStart) / 1000
                // The next segment starts now.
                segmentStartedAt = now
                segment++
                engine.reportQuality(
                    mapOf(
                        "codec" to codec,
                        "direction" to if (outgoing) "out" else "in",
                        "segment" to segment,
                        "seconds" to segSeconds,
                        "call_seconds" to (now - answeredAt) / 1000,
                        "rx_pkt" to rx.pkt,
                        "rx_lost" to rx.loss,
                        "rx_discard" to rx.discard,
                        "rx_jitter_ms_avg" to rx.jitterUsec.mean / 1000,
                        "rx_jitter_ms_max" to rx.jitterUsec.max / 1000,
                        "tx_pkt" to tx.pkt,
                        "tx_lost" to tx.loss,
                        "rtt_ms_avg" to st.rtcp.rttUsec.mean / 1000,
                        "rtt_ms_max" to st.rtcp.rttUsec.max / 1000,
                        "jb_delay_ms" to jb.avgDelayMsec,
                        "jb_lost" to jb.lost,
                        "jb_discard" to jb.discard,
                        "jb_empty" to jb.empty,
                    ),
                )
            }.onFailure { System.err.println("[engine] call quality: ${it.message}") }
        }

        override fun onCallMediaState(prm: OnCallMediaStateParam) {
            val ci = info
            // Surface hold state to the GUI: held when any audio stream is
            // on local hold.
            runCatching {
                val held = (0 until ci.media.size()).any { i ->
                    val m = ci.media[i]
                    m.type == pjmedia_type.PJMEDIA_TYPE_AUDIO && m.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
                }
                listener.onCallHold(id, held)
            }
            for (i in 0 until ci.media.size()) {
                val mi = ci.media[i]
                // Only wire up active audio streams.
                if (mi.type != pjmedia_type.PJMEDIA_TYPE_AUDIO) continue
                if (mi.status != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) continue
                // Each step reports its own failure so one bad device
                // doesn't stop the rest.
                val aud = try {
                    AudioMedia.typecastFromMedia(getMedia(i.toLong()))
                } catch (e: Exception) {
                    engine.onDiagnostic?.invoke("audio", "this call carried no audio: ${e.message}")
                    null
                } ?: continue
                val adm = try {
                    engine.endpoint.audDevManager()
                } catch (e: Exception) {
                    engine.onDiagnostic?.invoke("audio", "no sound devices: ${e.message}")
                    continue
                }
                try {
                    aud.startTransmit(adm.playbackDevMedia)
                } catch (e: Exception) {
                    engine.onDiagnostic?.invoke(
                        "audio",
                        "you will not hear this call — the speaker did not open: ${e.message}",
                    )
                }
                // Keep a muted call muted when its media comes back.
                try {
                    if (!muted) adm.captureDevMedia.startTransmit(aud)
                } catch (e: Exception) {
                    engine.onDiagnostic?.invoke(
                        "audio",
                        "they will not hear you — the microphone did not open: ${e.message}",
                    )
                }
            }
            // Re-link a conference now that this leg's audio exists.
            runCatching { engine.linkConference() }
        }
    }
}

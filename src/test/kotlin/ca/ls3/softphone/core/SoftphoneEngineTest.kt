/*
 * Drives two SoftphoneEngine instances with null audio against an in-process Pbx on a free
 * loopback port. Each engine is wrapped in a Phone that turns listener callbacks and diagnostics
 * into short text events on a queue. Tests block on those events with await, which throws away
 * every event before the match, so each test must await events in the order they arrive.
 * Registration must be confirmed before a call is placed, because the PBX offers calls only to
 * lines that have registered. tearDown stops every engine made through Phone and then closes the
 * PBX.
 */
package ca.ls3.softphone.core

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.pbx.Pbx

/** SoftphoneEngine as HeadlessSpike joins it, over the pjsua2 stand-in and the PBX stand-in. */
class SoftphoneEngineTest {
    /**
     * Written from the PBX's per-connection threads and read by the test thread, hence a
     * copy-on-write list.
     */
    private val pbxLog = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; the engines read it back through pbx.port.
     */
    private val pbx = Pbx(mapOf("350" to "pw350", "351" to "pw351"), port = 0) { pbxLog += it }.start()
    /**
     * Every Phone adds itself here in init so tearDown can stop its engine.
     */
    private val engines = mutableListOf<Phone>()

    inner class Phone(val label: String, ext: String, password: String) : EngineListener {
        // Each phone gets its own temporary directory; after a call, tests read the call log
        // written here back through a fresh CallLogStore.
        val dir: File = Files.createTempDirectory("engine").toFile()
        val events = LinkedBlockingQueue<String>()
        var incoming: IncomingCall? = null
        val engine = SoftphoneEngine(this, CallLogStore(dir), useNullAudio = true)

        init {
            engine.start()
            // Set after start but before addAccount, so diagnostics about the account and its
            // calls land in events as "DIAG <kind> <text>".
            engine.onDiagnostic = { kind, text -> events += "DIAG $kind $text" }
            engine.addAccount(AccountConfigData(label, "127.0.0.1", pbx.port, ext, password))
            engines += this
        }

        override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) {
            events += "REG $accountLabel $registered $statusText"
        }
        // incoming keeps only the latest offered call; tests read its callId to answer, hold or
        // hang up.
        override fun onIncomingCall(call: IncomingCall) { incoming = call; events += "INCOMING ${call.callId}" }
        override fun onCallState(callId: Int, state: String) { events += "STATE $state" }
        override fun onCallEnded(entry: CallLogEntry) { events += "ENDED ${entry.direction} ${entry.number}" }
        override fun onCallHold(callId: Int, held: Boolean) { events += "HOLD $held" }

        /** Waits for the next event that starts with [prefix], skipping others. */
        fun await(prefix: String): String {
            // Events that don't match are taken off the queue and lost, so a later await for one
            // of them would time out; after 10 s without a match the test fails.
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                val e = events.poll(200, TimeUnit.MILLISECONDS) ?: continue
                if (e.startsWith(prefix)) return e
            }
            fail("$label never saw '$prefix'")
        }
    }

    @AfterEach
    fun tearDown() {
        engines.forEach { it.engine.stop() }
        pbx.stop()
    }

    /** Two phones, 350 calling 351; returns them with the call ringing at 351. */
    private fun ringing(): Pair<Phone, Phone> {
        val a = Phone("A", "350", "pw350")
        val b = Phone("B", "351", "pw351")
        // Both lines must be registered first: the PBX looks up the called number among registered
        // lines and answers 404 otherwise.
        a.await("REG A true"); b.await("REG B true")
        a.engine.placeCall("A", "351")
        b.await("INCOMING")
        return a to b
    }

    @Test
    fun `registration succeeds with the right password and is refused with a wrong one`() {
        // The PBX answers REG 200 OK for a matching extension and password and REG 403 Forbidden
        // otherwise; the engine passes that status text through.
        assertEquals("REG A true 200 OK", Phone("A", "350", "pw350").await("REG"))
        assertEquals("REG B false 403 Forbidden", Phone("B", "351", "wrong").await("REG"))
    }

    @Test
    fun `a call through the PBX is offered, answered on both sides, hung up, summed up and logged twice`() {
        val (a, b) = ringing()
        val call = b.incoming!!
        assertEquals("350", call.callerNumber)
        // company carries the label of the receiving account, here B.
        assertEquals("B", call.company)
        // The caller reaches EARLY while the callee is still ringing, before the answer.
        a.await("STATE EARLY")
        b.engine.answer(call.callId)
        a.await("STATE CONFIRMED"); b.await("STATE CONFIRMED")
        val printed = java.io.ByteArrayOutputStream()
        val out = System.out
        // Both engines print to this process's stdout, so capturing it during hang-up collects one
        // quality line per side; finally restores stdout even if an await fails.
        System.setOut(java.io.PrintStream(printed, true))
        try {
            // Hung up after the answer, so the PBX ends the other leg with 200 Normal call
            // clearing.
            b.engine.hangup(call.callId)
            a.await("ENDED out 351"); b.await("ENDED in 350")
        } finally {
            System.setOut(out)
        }
        val quality = printed.toString().lines().filter { it.startsWith("[engine] call quality ") }
        assertEquals(2, quality.size)
        assertTrue(quality.all { "\"where\":\"call-quality\"" in it && "\"codec\":\"opus\"" in it && "\"segment\":1" in it })
        // Read through new CallLogStore instances, so this checks what was written to disk.
        assertTrue(CallLogStore(a.dir).all().single().answered)
        assertEquals("in", CallLogStore(b.dir).all().single().direction)
    }

    @Test
    fun `an outside caller's tags and headers, X-Queue standing in for an empty queue tag, reach the call and the log`() {
        val b = Phone("DemoCo", "351", "pw351")
        b.await("REG DemoCo true")
        // Pbx.command splits the rest into headers: each word ending in ':' opens a header and the
        // words after it join its value. The display name's first bracket tag is empty, so the
        // queue comes from X-Queue, and the second tag becomes displayCompany.
        pbx.command("call 351 \"[][Acme] Front Desk\" 2001 X-Queue: Sales X-Customer-URL: https://crm.example/c/9 X-Ad-Source: spring_ads")
        b.await("INCOMING")
        val call = b.incoming!!
        assertEquals(listOf("Front Desk", "2001", "DemoCo", "Sales", "Acme", "https://crm.example/c/9", "spring_ads"),
            listOf(call.callerName, call.callerNumber, call.company, call.queue, call.displayCompany, call.customerUrl, call.adSource))
        b.engine.answer(call.callId)
        b.await("STATE CONFIRMED")
        // The PBX files the outside call under the extension it rang, so bye 351 ends it from the
        // caller's side.
        pbx.command("bye 351")
        b.await("ENDED in 2001")
        val entry = CallLogStore(b.dir).all().single()
        assertEquals(listOf("Sales", "Acme", "https://crm.example/c/9"), listOf(entry.queue, entry.company, entry.customerUrl))
    }

    @Test
    fun `do-not-disturb makes the PBX refuse with 486 and the caller hears of it`() {
        val a = Phone("A", "350", "pw350")
        val b = Phone("B", "351", "pw351")
        a.await("REG A true"); b.await("REG B true")
        b.engine.setDoNotDisturb("B", true)
        // Turning DND on registers again with the dnd flag; a call placed before this second REG
        // could still reach B.
        b.await("REG B true")
        a.engine.placeCall("A", "351")
        // The PBX refuses a line in DND with BYE and 486 Busy Here, which the caller's engine
        // reports as a diagnostic and then as a disconnect.
        assertEquals("DIAG outgoing-failed 351: 486 Busy Here", a.await("DIAG outgoing-failed"))
        a.await("STATE DISCONNECTED")
    }

    @Test
    fun `hold, resume and DTMF reach the call and the PBX`() {
        val (a, b) = ringing()
        b.engine.answer(b.incoming!!.callId)
        a.await("STATE CONFIRMED")
        val id = b.incoming!!.callId
        b.engine.setHold(id, true)
        assertEquals("HOLD true", b.await("HOLD true"))
        b.engine.setHold(id, false)
        b.await("HOLD false")
        b.engine.sendDtmf(id, "12#")
        // Not a DTMF digit, so it comes back as a dtmf diagnostic.
        b.engine.sendDtmf(id, "x")
        assertEquals("DIAG dtmf could not send x: Invalid DTMF digits x", b.await("DIAG dtmf"))
        // The PBX logs on its own thread, so this polls up to 50 × 100 ms before asserting.
        repeat(50) { if ("351 sent DTMF 12#" !in pbxLog) Thread.sleep(100) }
        assertTrue("351 sent DTMF 12#" in pbxLog)
        // Ends B's call; the PBX then sends BYE to A.
        b.engine.hangupAll()
        a.await("STATE DISCONNECTED")
    }

    @Test
    fun `an unknown account label is reported and no call starts`() {
        val a = Phone("A", "350", "pw350")
        a.await("REG A true")
        // An unknown label fails with a diagnostic that names it.
        a.engine.placeCall("nope", "351")
        assertEquals("DIAG outgoing-failed no account called nope", a.await("DIAG"))
        // No line is registered as 999, so the PBX refuses with 404 Not Found.
        a.engine.placeCall("A", "999")
        assertEquals("DIAG outgoing-failed 999: 404 Not Found", a.await("DIAG outgoing-failed"))
    }

    @Test
    fun `a chosen audio device is used and a missing one falls back to the default`() {
        val a = Phone("A", "350", "pw350")
        assertEquals(listOf("Stand-in microphone", "Stand-in speaker"), a.engine.audioDevices().map { it.name })
        a.engine.setAudioDevices("Stand-in microphone", "Stand-in speaker")
        assertEquals("DIAG audio-device microphone on Stand-in microphone", a.await("DIAG audio-device microphone"))
        // A device name that audioDevices() does not list falls back to the system default, and
        // the diagnostic names the missing device.
        a.engine.setAudioDevices("Gone", "Stand-in speaker")
        assertEquals("DIAG audio-device microphone on the system default — Gone is not connected", a.await("DIAG audio-device microphone"))
    }

    @Test
    fun `lines follow a new route, and a removed line is gone`() {
        val a = Phone("A", "350", "pw350")
        a.await("REG A true")
        // A second PBX that knows only 350, on its own free port.
        val other = Pbx(mapOf("350" to "pw350"), port = 0) { pbxLog += "other: $it" }.start()
        try {
            // SipRoute is global: once set, the line registers again through the new route, and
            // that REGISTER shows up in the second PBX's log.
            SipRoute.set("sip:127.0.0.1:${other.port};transport=tcp;lr")
            a.await("REG A true")
            repeat(50) { if ("other: REGISTER 350 200 OK" !in pbxLog) Thread.sleep(100) }
            assertTrue("other: REGISTER 350 200 OK" in pbxLog)
        } finally {
            // Cleared in finally so the route doesn't carry over into other tests.
            SipRoute.set(null)
            other.stop()
        }
        // After removal the engine lists no account labels.
        a.engine.removeAccount("A")
        assertEquals(emptySet(), a.engine.accountLabels())
    }
}

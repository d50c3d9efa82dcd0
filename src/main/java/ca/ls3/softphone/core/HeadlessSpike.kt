/*
 * Builds a printing listener first, then the engine that calls it, then starts the engine, adds
 * one account and waits. Events arrive on other threads, and the main thread only sleeps until it
 * hangs up all calls and exits.
 */
package ca.ls3.softphone.core

import kotlin.system.exitProcess

/**
 * Headless PJSUA2 spike: registers one PBX account, logs registration +
 * inbound call lifecycle, answers inbound after 1.5s and hangs up after
 * another 8s. Prints evidence lines prefixed with [SPIKE].
 *
 * Usage: ca.ls3.softphone.core.HeadlessSpikeKt <server> <ext> <password> [label]
 */
fun main(args: Array<String>) {
    // The native library must load before any PJSUA2 class is used, or native calls fail with
    // UnsatisfiedLinkError.
    System.loadLibrary("pjsua2")
    val server = args.getOrElse(0) { "pbx.example" }
    val ext = args.getOrElse(1) { "350" }
    // The password has no default, so a missing third argument throws IllegalStateException with
    // the usage text.
    val pass = args.getOrElse(2) { error("usage: server ext password [label]") }
    val label = args.getOrElse(3) { "DemoCo" }

    val log = CallLogStore()
    // The listener and the engine each need the other, so the engine is declared lateinit and read
    // only inside callbacks.
    lateinit var engine: SoftphoneEngine
    val listener = object : EngineListener {
        override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) =
            println("[SPIKE] REG $accountLabel registered=$registered ($statusText)")

        override fun onIncomingCall(call: IncomingCall) {
            println("[SPIKE] INCOMING company=${call.company} queue=${call.queue} " +
                "from=${call.callerName} <${call.callerNumber}>")
            // A separate thread lets the callback return instead of blocking for 1.5 + 8 = 9.5 s.
            Thread {
                Thread.sleep(1500)
                println("[SPIKE] answering call ${call.callId}")
                engine.answer(call.callId)
                Thread.sleep(8000)
                println("[SPIKE] hanging up")
                engine.hangup(call.callId)
            }.start()
        }

        override fun onCallState(callId: Int, state: String) = println("[SPIKE] call $callId -> $state")

        override fun onCallEnded(entry: CallLogEntry) =
            println("[SPIKE] logged: ${entry.direction} ${entry.number} " +
                "answered=${entry.answered} ${entry.durationSec}s")
    }

    engine = SoftphoneEngine(listener, log, useNullAudio = true)
    engine.start()
    engine.addAccount(
        AccountConfigData(
            label = label, server = server,
            extension = ext, password = pass,
        )
    )
    println("[SPIKE] up for 120s — call the queue/extension now")
    Thread.sleep(120_000)
    engine.hangupAll()
    println("[SPIKE] done; call log entries: ${log.all().size}")
    // This ends the JVM even if an answer thread is still sleeping.
    exitProcess(0)
}

/*
 * These are the callbacks through which the engine reports registration, incoming calls, call
 * state and finished calls; the hold and restore hooks do nothing by default.
 */
package ca.ls3.softphone.core

/** Engine → UI notifications. */
interface EngineListener {
    fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String)
    fun onIncomingCall(call: IncomingCall)
    fun onCallState(callId: Int, state: String)
    fun onCallEnded(entry: CallLogEntry)
    fun onCallHold(callId: Int, held: Boolean) {}
    fun onCallRestored(startedAt: Long) {}
}

/*
 * Lowercase string constants name each message state, from sending through sent and read, or
 * failed.
 */
package ca.ls3.softphone.core

/**
 * Canonical message send-states.
 */
object MessageState {
    const val SENDING = "sending"
    const val SENT = "sent"
    const val READ = "read"
    const val FAILED = "failed"
}

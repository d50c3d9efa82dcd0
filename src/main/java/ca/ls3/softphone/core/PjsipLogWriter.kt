/*
 * Prints each pjsip log entry to standard output, tagged and with trailing whitespace trimmed.
 */
package ca.ls3.softphone.core

import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter

class PjsipLogWriter : LogWriter() {
    override fun write(entry: LogEntry) {
        println("[pjsip] ${entry.msg.trimEnd()}")
    }
}

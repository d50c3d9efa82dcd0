/*
 * Pairs display text with a signed day count and derives urgency flags from that count.
 */
package ca.ls3.softphone.core

data class DueLabel(val text: String, val days: Long) {
    /**
     * A day count of 0 is urgent but not overdue; -1 is both.
     */
    val urgent: Boolean get() = days <= 0
    val overdue: Boolean get() = days < 0
}

package ca.ls3.softphone.core

/**
 * Parses up to two leading bracket tags off a caller name, e.g. "[Queue][Label] Caller".
 * A caller name with no prefix comes back untouched (null queue/label, the whole trimmed
 * name as caller).
 *
 * Returns Triple(queue, label, caller):
 *  - queue = the first tag, or null if missing or blank
 *  - label = the second tag, or null if missing or blank
 *  - caller = everything after the brackets, trimmed
 * At most two tags are consumed; an unclosed bracket stops parsing.
 */
fun parseQueueTag(callerName: String): Triple<String?, String?, String> {
    var rest = callerName.trim()
    val tags = mutableListOf<String>()
    // A third tag is not consumed and remains part of the caller.
    while (tags.size < 2 && rest.startsWith("[")) {
        val e = rest.indexOf(']')
        // An unclosed "[" ends parsing and stays in the returned caller text.
        if (e < 0) break
        tags.add(rest.substring(1, e).trim())
        rest = rest.substring(e + 1).trimStart()
    }
    // An empty tag like "[]" still takes its slot, so "[][VIP] Bob" gives a null queue, label VIP
    // and caller Bob.
    val queue = tags.getOrNull(0)?.ifBlank { null }
    val label = tags.getOrNull(1)?.ifBlank { null }
    return Triple(queue, label, rest)
}

/**
 * Two numbers are the same if their digits match.  When both sides have 7+ digits,
 * only the trailing digits (at most 10) are compared.  Numbers without any digits
 * never match.  All comparison is digits-only.
 */
fun sameNumber(a: String, b: String): Boolean {
    val da = a.filter { it.isDigit() }
    val db = b.filter { it.isDigit() }
    if (da.isEmpty() || db.isEmpty()) return false
    if (da == db) return true
    if (da.length >= 7 && db.length >= 7) {
        // Compare the trailing digits (at most 10), so a country prefix doesn't matter.
        val n = minOf(da.length, db.length, 10)
        return da.takeLast(n) == db.takeLast(n)
    }
    return false
}

/** Saved name for a number from the contacts, or null if there isn't one.
 *  Numbers are matched with sameNumber.  Blank stored names count as absent. */
fun List<Contact>.nameFor(number: String): String? =
    firstOrNull { sameNumber(it.number, number) }?.name?.ifBlank { null }

fun dndKey(label: String) = "dnd.$label"

/** The avatar's initials: the first letters of the first and the last word, upper-cased. */
fun initialsOf(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    val picked = if (words.size == 1) listOf(words[0]) else listOf(words.first(), words.last())
    return picked.joinToString("") { it.take(1) }.uppercase()
}

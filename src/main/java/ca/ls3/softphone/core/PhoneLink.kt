package ca.ls3.softphone.core

/**
 * Numbers out of `tel:` and `callto:` links.  Pure string-and-regex work.
 */
object PhoneLink {
    /**
     * The number to offer for dialing, or null when the link is not a `tel:`
     * or `callto:` link or carries no decimal digit.
     */
    fun number(link: String): String? {
        // A link with no colon gives an empty scheme and is rejected.
        val scheme = link.substringBefore(':', "").trim().lowercase()
        if (scheme != "tel" && scheme != "callto") return null

        var body = link.substringAfter(':')
            .removePrefix("//")          // callto://
            .substringBefore(';')        // parameters: ;ext=, ;phone-context=
            .substringBefore('?')        // query
        // Each %XX becomes one character, so %2B1 reads as +1.
        body = escape.replace(body) { m -> m.groupValues[1].toInt(16).toChar().toString() }

        // Keep the leading run of digits, dialpad keys and visual separators.
        body = body.takeWhile { it in '0'..'9' || it in "+*#-. ()/" }

        // Reduce what survived to the keys a dialpad carries.
        val digits = body.filter { it in '0'..'9' || it == '+' || it == '*' || it == '#' }
        // Without a single decimal digit there is no number to offer.
        if (digits.none { it in '0'..'9' }) return null
        // tel:+1 (555) 010-0199;ext=2 gives +15550100199.
        return digits
    }

    private val escape = Regex("%([0-9A-Fa-f]{2})")
}

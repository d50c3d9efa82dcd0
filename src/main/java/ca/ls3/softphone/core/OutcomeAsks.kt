package ca.ls3.softphone.core

/**
 * Decides which (already-logged) calls should be prompted for an outcome.
 *
 * At most [perPass] calls per pass, spaced by a quadrupling cooldown
 * (starting at [firstGapMs]), and stopped after [maxAsks] asks per call.
 *
 * When [due] runs with `opened = true`, a new call is asked without counting
 * against [maxAsks], and already-known calls are re-asked once at least
 * [openGapMs] has passed since their last ask, without raising their count.
 *
 * Pure counter logic, no Android calls.
 */
class OutcomeAsks(
    private val firstGapMs: Long = 60_000L,
    private val maxAsks: Int = 6,
    private val perPass: Int = 20,
    private val openGapMs: Long = 30_000L,
) {
    private class Asked(var count: Int, var lastAt: Long)
    private val asked = HashMap<String, Asked>()

    fun due(candidates: List<CallLogEntry>, now: Long, opened: Boolean = false): List<CallLogEntry> {
        val live = HashSet<String>()   // keys seen this pass; pruned below
        val out = ArrayList<CallLogEntry>()
        /**
         * Newest first, so the per-pass cap keeps the most recent calls.
         */
        for (c in candidates.sortedByDescending { it.timestamp }) {
            val key = "${c.number}@${c.timestamp}"
            live.add(key)
            // Calls past the cap are still added to live, so their ask state survives until the
            // next pass.
            if (out.size >= perPass) continue
            val a = asked[key]
            if (a == null) {
                // A newly-logged call is due now; its first ask counts
                // against the cap unless it was asked on open.
                asked[key] = Asked(if (opened) 0 else 1, now)
                out.add(c)
            } else if (opened) {
                // On open, re-ask once the open gap has passed, without
                // counting against the cap.
                if (now - a.lastAt >= openGapMs) {
                    // Resetting lastAt also pushes back the next cooldown ask.
                    a.lastAt = now
                    out.add(c)
                }
            } else if (a.count < maxAsks && now - a.lastAt >= gapAfter(a.count)) {
                a.count++
                a.lastAt = now
                out.add(c)
            }
        }
        // Forget calls that are no longer among the candidates.
        asked.keys.retainAll(live)
        return out
    }

    private fun gapAfter(count: Int): Long {
        var gap = firstGapMs
        // Count 1 waits firstGapMs, and each later count waits four times longer: with the
        // defaults, 60 s, then 240 s, then 960 s. Count 0, first asked on open, also waits
        // firstGapMs, since repeat(-1) runs nothing.
        repeat(count - 1) { gap *= 4 }
        return gap
    }
}

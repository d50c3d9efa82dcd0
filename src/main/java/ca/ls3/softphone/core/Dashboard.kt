package ca.ls3.softphone.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// ── Board shown predicate ───────────────────────────────────────────────────

/** Poll cadence. */
internal const val BOARD_POLL_MS = 5_000L
internal const val BOARD_RETRY_MS = 30_000L
internal const val BOARD_CHECK_MS = 60_000L
internal const val HIDDEN_TICK_MS = 1_000L

/** Number of read-to-display lag samples kept. */
internal const val TICK_LAGS = 12

/** Every section the board predicate reads: present = something to show. */
internal fun BoardBlocks.hasAny(): Boolean =
    stats != null || queued != null || active != null || missed != null ||
        today != null || extensions != null || parked != null || issues != null ||
        callers != null

/** The Digest surface for one account: the credential as identity, its board
 *  company name as the display label (falling back to the credential), or
 *  null when there is no credential, no board, or no content. */
internal fun boardShown(callingAs: String?, boards: Map<String, Board>): BoardAccount? {
    if (callingAs == null) return null
    val board = boards[callingAs] ?: return null
    if (!board.board || !board.blocks.hasAny()) return null
    // A blank company name also falls back to the credential.
    val label = board.company?.name?.takeIf { it.isNotBlank() } ?: callingAs
    return BoardAccount(callingAs, label)
}

// ── Cadence + pure chart/clock helpers ──────────────────────────────────────

/** Ms until this account's next read: the poll period after a success, the
 *  retry period after a failure, clamped to [0, retry]. */
internal fun boardWait(lastAt: Long, failed: Boolean, now: Long): Long =
    (lastAt + (if (failed) BOARD_RETRY_MS else BOARD_POLL_MS) - now).coerceIn(0, BOARD_RETRY_MS)

/** Visibility-gated read loop: while [shown], reads once [dueIn] reaches zero;
 *  while hidden, idles in [HIDDEN_TICK_MS] steps. No sleep exceeds
 *  [HIDDEN_TICK_MS], so a change in [shown] is noticed promptly. Never returns
 *  on its own; [sleep] is injected (delay) for tests. */
internal suspend fun readWhileShown(
    shown: () -> Boolean,
    dueIn: () -> Long,
    sleep: suspend (Long) -> Unit,
    read: suspend () -> Unit,
) {
    while (true) {
        val wait = if (shown()) dueIn() else HIDDEN_TICK_MS
        if (wait > 0) {
            // Sleeps are capped at HIDDEN_TICK_MS, so a long wait runs as repeated one-second
            // steps that recheck shown() and dueIn() each time; a board becoming visible or due is
            // acted on within a second.
            sleep(wait.coerceAtMost(HIDDEN_TICK_MS))
        } else {
            read()
        }
    }
}

/** A board with [handled] missed uniqueids removed, the rendered list AND the
 *  MissedCalls stat decremented by the same amount — so a just-answered caller
 *  leaves both the list and the count together. No-op when none matched. */
internal fun withoutHandled(board: Board, handled: Set<String>): Board {
    val list = board.blocks.missed ?: return board
    val kept = list.filterNot { it.uniqueid in handled }
    // Nothing matched, so the same board instance is returned with no copy.
    if (kept.size == list.size) return board
    // The count drops by exactly the number of rows removed, floored at zero; e.g. 5 listed, 2
    // handled, stat 4 gives 2.
    val stats = board.blocks.stats?.let { s ->
        s.copy(missed = s.missed?.let { (it - (list.size - kept.size)).coerceAtLeast(0) })
    }
    return board.copy(blocks = board.blocks.copy(stats = stats, missed = kept))
}

/** Epoch ms for an ISO-8601 timestamp, applying its zone offset; null when it
 *  does not parse. */
internal fun isoMillis(iso: String): Long? {
    val m = Regex("""(\d{4}-\d{2}-\d{2})T(\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?(Z|[+-]\d{2}:?\d{2})""")
        .matchEntire(iso.trim()) ?: return null
    return try {
        val (date, h, min, s, zone) = m.destructured
        val offMs = when {
            zone == "Z" -> 0L
            else -> {
                // Accepts "+0530" and "+05:30" alike: digits "0530" give 5*60+30 = 330 minutes.
                val digits = zone.drop(1).replace(":", "")
                val mins = digits.take(2).toLong() * 60 + digits.drop(2).toLong()
                (if (zone[0] == '-') -1L else 1L) * mins * 60_000
            }
        }
        // Missing seconds count as 0, and fractional seconds are discarded.
        val wall = epochDay(date) * 86_400_000L + h.toLong() * 3_600_000L +
            min.toLong() * 60_000L + s.ifEmpty { "0" }.toLong() * 1_000L
        // Subtracting the offset converts local wall time to UTC: 10:00+05:30 is 04:30Z.
        wall - offMs
    } catch (_: Throwable) {
        null
    }
}

/** The hour written in a timestamp key, taken as-is (no zone conversion). */
internal fun isoHour(iso: String?): Int? {
    iso ?: return null
    return Regex("""T(\d{2}):""").find(iso)?.groupValues?.get(1)?.toIntOrNull()
}

/** Inclusive bar window: always show 7–18, widened only if real traffic exists
 *  outside (early starter / late closer past 18:00). */
internal fun barHours(today: HourlyCalls): IntRange {
    val lit = today.data.indices.filter { today.data[it] > 0 }
    val last = today.data.size - 1
    // Empty data returns early, so the caps below never receive -1.
    if (last < 0) return IntRange.EMPTY
    // Example with 24 slots: traffic only at hours 5 and 20 gives 5..20; no traffic gives 7..18;
    // with only 10 slots both ends are capped at 9, giving 7..9.
    val first = minOf(7, lit.firstOrNull() ?: 7).coerceAtMost(last)
    val end = maxOf(18, lit.lastOrNull() ?: 18).coerceAtMost(last)
    return first..end
}

/** Compact m:ss under an hour, h:mm:ss past it — the live "waiting" clock. */
internal fun waitClock(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val ss = (s % 60).toString().padStart(2, '0')
    // E.g. 125 gives "2:05" and 3725 gives "1:02:05"; negative input shows as "0:00".
    return if (s < 3600) "${s / 60}:$ss" else "${s / 3600}:${(s / 60 % 60).toString().padStart(2, '0')}:$ss"
}

/** The counter to print right now: [seconds] advanced by the whole seconds
 *  elapsed since [readAt], or unchanged when [readAt] is unset. */
internal fun ticked(seconds: Int, readAt: Long, now: Long): Int =
    if (readAt <= 0) seconds else seconds + ((now - readAt).coerceAtLeast(0) / 1000).toInt()

/** The tick origin: the earlier of [landedAt] and [builtAt] plus the smallest
 *  lag. Empty lags or no builtAt → [landedAt]. */
internal fun tickBase(builtAt: Long?, landedAt: Long, lags: List<Long>): Long =
    if (builtAt != null && lags.isNotEmpty()) minOf(landedAt, builtAt + lags.min()) else landedAt

/** Hex color token → opaque ARGB value (null if not 6-hex). */
internal fun hexArgb(color: String): Long? {
    val hex = Regex("""#?([0-9a-fA-F]{6})""").matchEntire(color.trim())?.groupValues?.get(1)
        ?: return null
    // Forces full alpha: "1a2b3c" gives 0xFF1A2B3C.
    return hex.toLong(16) or 0xFF000000L
}

// ── Board JSON ──────────────────────────────────────────────────────────────

internal val boardJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

/** Decodes a board body; a `blocks` sent as a JSON array is dropped before decoding. */
internal fun parseBoard(text: String): Board {
    val e = boardJson.parseToJsonElement(text)
    // An array cannot decode into the blocks object, so the key is removed instead of failing the
    // whole body.
    val normalized = if (e is JsonObject && e["blocks"] is JsonArray) {
        JsonObject(e - "blocks")
    } else {
        e
    }
    return boardJson.decodeFromJsonElement(Board.serializer(), normalized)
}

/** Percent-encoding of the UTF-8 bytes: unreserved `[A-Za-z0-9\-._~]` kept raw, all else encoded. */
internal fun percentEncode(text: String): String = buildString {
    val hex = "0123456789ABCDEF"
    for (b in text.encodeToByteArray()) {
        // Kotlin bytes are signed; masking turns é (C3 A9) into "%C3%A9" instead of negative
        // indices.
        val v = b.toInt() and 0xFF
        val unreserved = v in 'a'.code..'z'.code ||
            v in 'A'.code..'Z'.code ||
            v in '0'.code..'9'.code ||
            v == '-'.code ||
            v == '.'.code ||
            v == '_'.code ||
            v == '~'.code
        if (unreserved) append(v.toChar()) else {
            append('%')
            append(hex[v shr 4])
            append(hex[v and 15])
        }
    }
}

/*
 * Checks the pure rules behind the task screen and the call board, using hand-built rows and fixed
 * clock values. It covers date and due-label text, Today pinning, row actions, and the merging and
 * parsing of task lists. It also covers the TaskBoard's generation and busy-key bookkeeping, when
 * the board shows and how long its reads wait, and the helpers that format and filter board data.
 * Nothing here reaches a server; the board read loop runs with fake sleep and read functions.
 */
package ca.ls3.softphone.core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The rules that the task screen (Tasks.kt, TaskBoard) and the call board (Dashboard.kt) rest on. */
class TaskAndBoardRulesTest {
    /**
     * Builds a TaskRow for [account] whose second field is "s"; the board test relies on row(1)
     * having the key "s#1".
     */
    private fun row(id: Int, rank: Int? = null, pinnedOn: String? = null, pinOrder: Int? = null, mine: Boolean = true,
                    givenByMe: Boolean = false, listId: Int? = null, account: String = "a") =
        TaskRow(account, "s", PhoneTask(id, "t$id", rank = rank, pinnedOn = pinnedOn, pinOrder = pinOrder, mine = mine,
            givenByMe = givenByMe, listId = listId))

    @Test
    fun `dates and due labels`() {
        // The server's date stands while the local date is the same as at the read; once the local
        // date has moved on, the current local date wins.
        assertEquals("2026-12-15", serverToday("2026-12-15", "2026-12-16", "2026-12-16"))
        assertEquals("2026-12-16", serverToday("2026-12-15", "2026-12-15", "2026-12-16"))
        assertEquals("1970-01-01", localDateOf(0))
        // nextDay turns the last day of February into the 29th in a leap year and into the first
        // of March otherwise.
        assertEquals("2024-02-29", nextDay("2024-02-28"))
        assertEquals("2026-03-01", nextDay("2026-02-28"))
        val today = "2026-12-16"
        // Counted in days from today: past dates read Overdue, 0 and 1 read Today and Tomorrow,
        // and 3 days out gives the weekday. Later dates in the same year give month and day, and a
        // date in the next year adds the year. An invalid date is shown as given with
        // Long.MAX_VALUE days, so it sorts last.
        assertEquals(
            listOf(DueLabel("Overdue", -1), DueLabel("Today", 0), DueLabel("Tomorrow", 1), DueLabel("Sat", 3),
                DueLabel("Dec 31", 15), DueLabel("Jan 5, 2027", 20), DueLabel("2026-02-31", Long.MAX_VALUE)),
            listOf("2026-12-15", today, "2026-12-17", "2026-12-19", "2026-12-31", "2027-01-05", "2026-02-31").map { dueLabel(it, today) },
        )
        assertNull(dueLabel(null, today))
        // No due date, or a today value that isn't a date, gives no label.
        assertNull(dueLabel("2026-12-17", "soon"))
    }

    @Test
    fun `today rows follow pin order up to three, and pinning stops when full`() {
        val rows = listOf(row(1, pinnedOn = "d", pinOrder = 3), row(2, pinnedOn = "d", pinOrder = 1), row(3, pinnedOn = "old", pinOrder = 0),
            row(4, pinnedOn = "d", pinOrder = 2), row(5, pinnedOn = "d"))
        // Row 3, pinned on another day, is left out, and so is row 5, which has no pinOrder; the
        // rest follow pinOrder 1, 2, 3.
        assertEquals(listOf(2, 4, 1), todayRows(rows, "d").map { it.task.id })
        // Four rows are pinned on d, so no more fit; the first three rows hold only two pinned on
        // d, which leaves room.
        assertFalse(canPinMore(rows, "d"))
        assertTrue(canPinMore(rows.take(3), "d"))
    }

    @Test
    fun `row actions depend on lists, ownership and Today`() {
        // An own, pinned row with lists on gets the full set, starting with TakeOffToday.
        assertEquals(listOf(TaskAction.TakeOffToday, TaskAction.GiveTo, TaskAction.Snooze, TaskAction.Edit, TaskAction.Delete),
            taskActions(row(1), lists = true, pinnedToday = true, roomToday = true))
        // With no room left, an unpinned row leads with TodayFull.
        assertEquals(TaskAction.TodayFull, taskActions(row(1), lists = true, pinnedToday = false, roomToday = false).first())
        assertEquals(listOf(TaskAction.GiveTo, TaskAction.Edit, TaskAction.Delete),
            taskActions(row(1, mine = false, givenByMe = true), lists = true, pinnedToday = false, roomToday = true))
        // Without lists, someone else's task has no actions and an own task has only Edit.
        assertEquals(emptyList(), taskActions(row(1, mine = false), lists = false, pinnedToday = false, roomToday = true))
        assertEquals(listOf(TaskAction.Edit), taskActions(row(1), lists = false, pinnedToday = false, roomToday = true))
        assertFalse(canTick(row(1, mine = false)))
    }

    @Test
    fun `rows merge without duplicates, ranked first, and the parsers take both shapes`() {
        // The two copies of row 2 collapse into one. Ranked rows come first in rank order (1, 2),
        // then the unranked ones, here 4 before 3.
        val merged = mergeTaskRows(listOf(row(3), row(2, rank = 2), row(1, rank = 1, account = "b"), row(2, rank = 2), row(4, account = "0")))
        assertEquals(listOf(1, 2, 4, 3), merged.map { it.task.id })
        // Each parser takes either a bare array or an object that wraps it.
        assertEquals(listOf(7), parseTaskList("""[{"id":7,"title":"x"}]""").tasks.map { it.id })
        assertEquals("Ann", parseTaskList("""{"person":"Ann","tasks":[]}""").person)
        assertEquals(2, parseLists("""{"lists":[{"id":1}],"mine":2}""").mine)
        assertEquals(listOf(NamedList(1)), parseLists("""[{"id":1}]""").lists)
        // An object without the expected field gives an empty list.
        assertEquals(emptyList(), parsePeople("""{}"""))
        assertEquals(listOf(TaskPerson(1, "A")), parsePeople("""[{"id":1,"name":"A"}]"""))
    }

    @Test
    fun `the task board drops stale reads and keeps rows that are being written`() {
        // reading() starts a read and fixes its generation; begin marks the row key busy and
        // applies the local edit at once.
        val board = TaskBoard(tasks = listOf(row(1), row(2))).reading()
        val busy = board.begin("s#1") { it.copy(task = it.task.copy(title = "mine now")) }
        assertEquals(setOf("s#1"), busy.busy)
        // A read at the current generation replaces the rows: row 2, absent from it, goes and row
        // 3 arrives. Busy row 1 keeps its local title over the server's.
        val landed = busy.landed(busy.generation, listOf(row(1), row(3)), emptyList())!!
        assertEquals(listOf("mine now", "t3"), landed.tasks.map { it.task.title })
        // A read from an earlier generation is dropped (null).
        assertNull(landed.landed(board.generation - 1, emptyList(), emptyList()))
        // A refused write puts the given server row back under its key.
        val refused = landed.refused("s#1", listOf(row(1)))
        assertEquals("t1", refused.tasks.first { it.key == "s#1" }.task.title)
        val done = refused.finished("s#1")
        assertEquals(emptySet(), done.busy)
        // Once finished clears the busy key, a read stamped with the generation from before no
        // longer lands.
        assertNull(done.landed(refused.generation, emptyList(), emptyList()))
        val open = ListRef.List("a", 9)
        // Opening a list empties listTasks until rows for it are put, and put accepts rows that
        // aren't mine.
        val shown = done.copy(listTasks = listOf(row(5, listId = 9))).showing(open)
        assertEquals(listOf(), shown.listTasks)
        assertEquals(listOf(5), shown.put(row(5, listId = 9, mine = false)).listTasks.map { it.task.id })
    }

    @Test
    fun `the board is shown only with content, and its reads keep their cadence`() {
        // A parked block holding an empty list already counts as content; the company name is
        // blank.
        val full = Board(board = true, company = TaskCompany(1, " "), blocks = BoardBlocks(parked = emptyList()))
        assertEquals(BoardAccount("350", "350"), boardShown("350", mapOf("350" to full)))
        // Blocks with nothing set, a board flag of false, or no selected account each hide the
        // board.
        assertNull(boardShown("350", mapOf("350" to full.copy(blocks = BoardBlocks()))))
        assertNull(boardShown("350", mapOf("350" to full.copy(board = false))))
        assertNull(boardShown(null, mapOf("350" to full)))
        // Reads fall due 5 s after the last one and 30 s after a failure: 1_000 + 5_000 − 2_000 =
        // 4_000, and 1_000 + 30_000 − 2_000 = 29_000. A read that is already overdue waits 0.
        assertEquals(4_000, boardWait(lastAt = 1_000, failed = false, now = 2_000))
        assertEquals(29_000, boardWait(lastAt = 1_000, failed = true, now = 2_000))
        assertEquals(0, boardWait(lastAt = 0, failed = false, now = 60_000))
        // Hidden: one idle tick; then shown with 2.5 s to go: capped sleeps until due, then a read.
        val sleeps = mutableListOf<Long>()
        var due = 2_500L
        var shown = false
        var reads = 0
        // The read throws to break the endless loop, and runCatching swallows it.
        runCatching {
            runBlocking {
                // The sleep function sets shown to true after its first call and counts due down
                // only once shown. So the first 1_000 is the hidden idle tick, and the next sleeps
                // spend the 2_500 as 1_000, 1_000 and 500.
                readWhileShown({ shown }, { due }, { ms -> sleeps += ms; if (shown) due -= ms; shown = true }, { reads++; error("stop") })
            }
        }
        assertEquals(listOf(1_000L, 1_000L, 1_000L, 500L), sleeps)
        assertEquals(1, reads)
    }

    @Test
    fun `board clocks, charts and colours`() {
        // 10:00 at +05:30 is 04:30 UTC, or 16_200_000 ms. The half second in the second string is
        // not counted, and a time without a date gives null.
        assertEquals(16_200_000L, isoMillis("1970-01-01T10:00+05:30"))
        assertEquals(36_000_000L, isoMillis("1970-01-01T10:00:00.5Z"))
        assertNull(isoMillis("10:00"))
        // Hours with calls widen the default 7..18 window, here to 5..20. Shorter data clips the
        // window, and empty data gives an empty range.
        assertEquals(5..20, barHours(HourlyCalls(data = List(24) { if (it == 5 || it == 20) 1 else 0 })))
        assertEquals(7..18, barHours(HourlyCalls(data = List(24) { 0 })))
        assertEquals(7..9, barHours(HourlyCalls(data = List(10) { 0 })))
        assertTrue(barHours(HourlyCalls()).isEmpty())
        // Seconds are shown as m:ss or h:mm:ss; negative values show 0:00.
        assertEquals(listOf("2:05", "1:02:05", "0:00"), listOf(125, 3725, -5).map(::waitClock))
        // With readAt 0 the count stays as read; otherwise whole elapsed seconds are added: 3_500
        // − 1_000 = 2_500 ms gives +2.
        assertEquals(10, ticked(10, readAt = 0, now = 5_000))
        assertEquals(12, ticked(10, readAt = 1_000, now = 3_500))
        assertEquals(500, tickBase(null, 500, listOf(1)))
        assertEquals(110, tickBase(100, 500, listOf(50, 10)))
        // #rrggbb becomes opaque ARGB with alpha FF; non-hex digits give null.
        assertEquals(0xFF1A2B3CL, hexArgb("#1a2b3c"))
        assertNull(hexArgb("#zzzzzz"))
        // An empty blocks array parses to the default BoardBlocks.
        assertEquals(BoardBlocks(), parseBoard("""{"board":true,"blocks":[]}""").blocks)
        val missed = Board(blocks = BoardBlocks(stats = BoardStats(missed = 1), missed = listOf(MissedCall("1"), MissedCall("2"))))
        // Removing handled missed calls also lowers the missed count, here to 0; when none of the
        // ids match, the same Board instance comes back.
        assertEquals(0, withoutHandled(missed, setOf("1", "2")).blocks.stats?.missed)
        assertSame(missed, withoutHandled(missed, setOf("3")))
    }
}

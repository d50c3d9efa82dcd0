/*
 * Tests the task, dashboard, do-not-disturb and call-outcome clients over JvmChatTransport against
 * the plain-HTTP stub. Each client is built from the base URL and a token that token() gets by
 * posting an extension and its password to /auth, so a test can act as different people by
 * extension. Server state starts from the seed and changes as each test writes to it.
 */
package ca.ls3.softphone.core

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.server.Seed
import stubs.server.StubServer
import stubs.server.json

/** TaskClient, DashboardClient, DndClient and CallOutcomeClient over JvmChatTransport against the replacement. */
class SoftphoneApiTest {
    /**
     * Kept so a second server can be started from the same seed without a board.
     */
    private val seed = json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText())
    private val http = StubServer(seed).startHttp(0)
    private val base = "http://127.0.0.1:${http.address.port}"
    private val transport = JvmChatTransport()

    @AfterEach
    fun tearDown() = http.stop(0)

    /**
     * The port parameter lets a token be taken from that second server; passwords follow the
     * "secret" plus extension rule.
     */
    private fun token(ext: String, port: Int = http.address.port): String = json.decodeFromString(ChatAuthResult.serializer(),
        transport.request("POST", "http://127.0.0.1:$port/auth", """{"extension":"$ext","password":"secret$ext"}""", null, 5000)).token

    private fun tasks(ext: String = "350") = TaskClient(transport, base, token(ext))

    @Test
    fun `tasks, lists and people are read`() {
        val client = tasks()
        val mine = client.list()
        assertEquals("Ann Lee", mine.person)
        // The server's today is expected to equal the local date of the machine running the test.
        assertEquals(LocalDate.now().toString(), mine.today)
        assertEquals(listOf(11, 12, 13, 14), mine.tasks.map { it.id })
        // listTasks filters by list id, here 1.
        assertEquals(listOf(11, 15), client.listTasks(1).tasks.map { it.id })
        val lists = client.lists()
        assertEquals(listOf(NamedList(1, "Follow-ups", 2), NamedList(2, "Office", 1)), lists.lists)
        assertEquals(4, lists.mine)
        assertEquals(TaskPerson(2, "Ben Roy", 1), client.people()[1])
    }

    @Test
    fun `each change lands on the server`() {
        val client = tasks()
        // The title is expected trimmed and blank notes stored as null; list id 2 gives the list
        // name Office.
        client.add("  Write the agenda ", notes = "  ", dueOn = "2026-12-20", listId = 2)
        val added = client.list().tasks.single { it.title == "Write the agenda" }
        assertEquals(listOf(null, "2026-12-20", "Office"), listOf(added.notes, added.dueOn, added.listName))
        client.update(added.id, "Write the agenda", notes = "for Monday")
        client.pin(added.id, true)
        client.snooze(12, "2026-12-30")
        client.done(13)
        client.give(14, 2)
        client.delete(11)
        val after = client.list().tasks.associateBy { it.id }
        assertEquals("for Monday", after.getValue(added.id).notes)
        // Pinning an unpinned task puts it first, pin order 1.
        assertEquals(1, after.getValue(added.id).pinOrder)
        assertEquals("2026-12-30", after.getValue(12).snoozedUntil)
        // Both done and delete take the task off the list.
        assertFalse(13 in after || 11 in after)
        // Giving a task marks it givenByMe for the giver and shows the giver's name to extension
        // 351, who received it.
        assertTrue(after.getValue(14).givenByMe)
        assertEquals("Ann Lee", tasks("351").list().tasks.single { it.id == 14 }.givenBy)
        // The new list's name is trimmed and it comes last among the lists.
        assertEquals("Calls", client.createList(" Calls ")?.name)
        assertEquals("Calls", client.lists().lists.last().name)
    }

    @Test
    fun `a refusal carries the server's reason`() {
        val client = tasks()
        // With three tasks pinned, Today is full and a fourth pin is refused.
        listOf(11, 12, 13).forEach { client.pin(it, true) }
        val full = assertFailsWith<ChatHttpError> { client.pin(14, true) }
        // serverReason pulls the server's error text from the refusal; for a 401 it is expected to
        // give null even with an error body.
        assertEquals("Today already has 3 tasks. Take one off first", serverReason(full))
        assertEquals("That task belongs to someone else", serverReason(assertFailsWith<ChatHttpError> { client.done(15) }))
        assertNull(serverReason(ChatHttpError(401, """{"error":"Sign in again"}""")))
    }

    @Test
    fun `the board is read, an acked missed call leaves it, and a 404 reads as no board`() {
        val client = DashboardClient(transport, base, token("350"))
        val board = client.board()
        assertTrue(board.board)
        assertEquals(3, board.blocks.stats?.missed)
        // boardShown is expected to pick extension 350's board and name its company.
        assertEquals(BoardAccount("350", "DemoCo"), boardShown("350", mapOf("350" to board)))
        client.ack("1765870000.12")
        val after = client.board()
        assertEquals(2, after.blocks.stats?.missed)
        // withoutHandled applied locally is expected to give the server's board after the ack,
        // apart from updatedAt.
        assertEquals(after, withoutHandled(board, setOf("1765870000.12")).copy(updatedAt = after.updatedAt))
        // An id that isn't well formed is answered with status 404.
        assertEquals(404, assertFailsWith<ChatHttpError> { client.ack("12; rm") }.status)
        val bare = StubServer(seed.copy(board = null)).startHttp(0)
        try {
            // The base here ends with a slash; a server with no board answers with board false
            // instead of an error.
            val none = DashboardClient(transport, "http://127.0.0.1:${bare.address.port}/", token("350", bare.address.port)).board()
            assertFalse(none.board)
        } finally { bare.stop(0) }
    }

    @Test
    fun `issues and callers, with their filters`() {
        val client = DashboardClient(transport, base, token("350"))
        val issues = client.issues("today")
        assertEquals(BoardIssue("abandoned", 2), issues.reasons.first())
        // Without a reason filter only the reasons come back; naming one adds its calls.
        assertNull(issues.calls)
        assertEquals(listOf("1765870000.12", "1765870000.15"), client.issues("today", "abandoned").calls?.map { it.uniqueid })
        val callers = client.callers("week")
        assertEquals(3, callers.callers.size)
        // Filtering by a caller's number lists the agents of that caller's calls.
        val acme = client.callers("week", "+15550100101")
        assertEquals(listOf("Ann Lee", "Ben Roy"), acme.calls?.map { it.agent })
    }

    @Test
    fun `do-not-disturb is kept per person`() {
        val dnd = DndClient(transport, base, token("350"))
        assertFalse(dnd.all())
        assertTrue(dnd.setAll(true))
        // The setting is kept on the server per person: a new client for 350 sees it on, one for
        // 351 sees it off.
        assertTrue(DndClient(transport, base, token("350")).all())
        assertFalse(DndClient(transport, base, token("351")).all())
    }

    @Test
    fun `a call's outcome names who answered the nearest call from that number`() {
        // Today at 9:10 local time, in epoch seconds; the outcome names who answered the call from
        // that number nearest to it.
        val at = LocalDate.now().atTime(9, 10).atZone(ZoneId.systemDefault()).toEpochSecond()
        val outcome = CallOutcomeClient(transport, base, token("350")).outcome("+1 555 010 0101", at)
        assertEquals(CallOutcome("Ben Roy", "351", false), outcome)
    }
}

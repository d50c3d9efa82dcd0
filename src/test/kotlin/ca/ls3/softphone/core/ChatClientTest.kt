/*
 * Runs a real ChatClient over JvmChatTransport and JvmChatSessionStore against an in-process
 * StubServer seeded from stubs/seed.json and bound to a free port. Each User signs in as one
 * extension and records every listener callback in a queue; assertions then wait on that queue
 * until a matching item arrives or ten seconds pass. Methods that answer through a callback are
 * turned into plain return values by answer. After each test every client is closed and then the
 * server is stopped.
 */
package ca.ls3.softphone.core

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.server.Seed
import stubs.server.StubServer
import stubs.server.json

/** ChatClient with JvmChatTransport and JvmChatSessionStore against the replacement chat server. */
class ChatClientTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server and its own
     * copy of the seed data.
     */
    private val stub = StubServer(json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText()), pollSeconds = 1)
    /**
     * Port 0 lets the system pick a free port, which base then reads back from the bound address.
     */
    private val http = stub.startHttp(0)
    private val base = "http://127.0.0.1:${http.address.port}"
    /**
     * Every User adds its client here so tearDown can close it even when a test fails part-way.
     */
    private val clients = mutableListOf<ChatClient>()

    @AfterEach
    fun tearDown() {
        clients.forEach { it.close() }
        http.stop(0)
    }

    /** Everything a client reports, as text, in order. */
    inner class User(
        store: File = Files.createTempDirectory("chat").toFile(),
        transport: ChatTransport = JvmChatTransport(),
    ) : ChatClient.ChatListener {
        /**
         * A blocking queue, because callbacks arrive on the client's threads while the test thread
         * polls.
         */
        val seen = LinkedBlockingQueue<Any>()
        /**
         * Each User gets a fresh store directory unless one is passed in, so a kept token is
         * reused only when a test deliberately shares the directory.
         */
        val client = ChatClient("DemoCo", base, transport, JvmChatSessionStore(store), System::currentTimeMillis, this)
            .also { clients += it }

        override fun onConversations(company: String, conversations: List<Conversation>, replacesAll: Boolean) { seen.add(conversations) }
        /** A whole page (replacesAll) is reported as one item, a list. */
        override fun onMessages(company: String, conversationId: String, messages: List<ChatMessage>, replacesAll: Boolean) {
            // Wrapping a whole page in another list makes await see it as one element, the page
            // itself, instead of its messages one by one; that is how page() tells a page from
            // live updates.
            seen.add(if (replacesAll) listOf(messages) else messages)
        }
        override fun onDirectory(company: String, people: List<ChatPerson>) { seen.add(people) }
        override fun onPresence(company: String, people: List<ChatPerson>) { seen.add(people) }
        override fun onChatStatus(company: String, connected: Boolean, detail: String?) { seen.add("status $connected $detail") }

        /** The first item (or list element) reported from now on that [match] accepts. */
        fun <T> await(match: (Any) -> T?): T {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                // The 200 ms poll lets the ten-second deadline be checked even when nothing
                // arrives.
                val item = seen.poll(200, TimeUnit.MILLISECONDS) ?: continue
                for (one in (item as? List<*> ?: listOf(item))) match(one!!)?.let { return it }
            }
            fail("nothing matched; left: ${seen.toList()}")
        }

        fun message(pred: (ChatMessage) -> Boolean) = await { (it as? ChatMessage)?.takeIf(pred) }
        fun conversation(pred: (Conversation) -> Boolean) = await { (it as? Conversation)?.takeIf(pred) }
        /**
         * Takes the first list-valued element reported after the load and keeps its ChatMessage
         * entries.
         */
        fun page(conversationId: String): List<ChatMessage> {
            client.loadMessages(conversationId)
            return await { (it as? List<*>)?.filterIsInstance<ChatMessage>() }
        }
        fun signedIn(ext: String): User {
            // The stub's passwords are "secret" followed by the extension; success is the status
            // line with connected true and no detail.
            client.signIn(ext, "secret$ext")
            await { it.takeIf { it == "status true null" } }
            return this
        }
    }

    private fun <T> answer(block: ((T) -> Unit) -> Unit): T {
        val q = LinkedBlockingQueue<List<T>>()
        // The result is wrapped in a one-element list because a LinkedBlockingQueue refuses null,
        // and several callbacks report a null result.
        block { q.add(listOf(it)) }
        return (q.poll(10, TimeUnit.SECONDS) ?: fail("no answer")).single()
    }

    /**
     * Returns the id of the direct conversation with that extension.
     */
    private fun direct(a: User, ext: String): String = answer { done -> a.client.openDirect(ext, done) }

    @Test
    fun `sign in with the password, then with the kept token, and a wrong password is reported`() {
        val dir = Files.createTempDirectory("chat").toFile()
        User(dir).signedIn("350").client.close()
        // Shares the first directory, so the kept token signs in despite the wrong password, and
        // the identity is still extension 350.
        val again = User(dir)
        again.client.signIn("350", "not the password")
        again.await { it.takeIf { it == "status true null" } }
        assertEquals("350", again.client.identity?.extension)
        // A fresh directory has no token, so the wrong password fails with the detail text shown.
        val wrong = User()
        wrong.client.signIn("351", "wrong")
        wrong.await { it.takeIf { it == "status false Chat could not sign in — check the extension's password" } }
    }

    @Test
    fun `conversations and the directory, with presence`() {
        val a = User().signedIn("350")
        // The directory reports each person with a display name; 352's comes from the seed.
        val people = a.await { (it as? ChatPerson)?.takeIf { p -> p.extension == "352" } }
        assertEquals("Cleo Park", people.displayName)
        val id = direct(a, "351")
        a.client.refreshConversations()
        assertEquals("Ben Roy", a.conversation { it.id == id }.displayName())
        // Presence reaches the other signed-in user as each signs in, and turns offline when a
        // client is closed.
        User().signedIn("351")
        a.await { (it as? ChatPerson)?.takeIf { p -> p.extension == "351" && p.presence == "online" } }
        val c = User().signedIn("352")
        a.await { (it as? ChatPerson)?.takeIf { p -> p.extension == "352" && p.presence == "online" } }
        c.client.close()
        a.await { (it as? ChatPerson)?.takeIf { p -> p.extension == "352" && p.presence == "offline" } }
    }

    @Test
    fun `a sent message comes back with its client id and leaves the outbox, and the other side gets it and reads it`() {
        val a = User().signedIn("350")
        val b = User().signedIn("351")
        val id = direct(a, "351")
        // The body is expected to arrive trimmed, and the pending copy and the stored one share a
        // client id.
        a.client.send(id, " hello ")
        val pending = a.message { it.state == "sending" }
        val stored = a.message { it.state == "sent" }
        assertEquals(pending.clientId, stored.clientId)
        assertEquals("hello", stored.body)
        a.client.send(id, "again")
        a.message { it.state == "sent" && it.body == "again" }
        // Once both sends are stored the outbox for the conversation is empty.
        assertEquals(emptyList(), runBlocking { a.client.pending(id) })
        assertEquals(stored.id, b.message { it.id == stored.id }.id)
        b.message { it.body == "again" }
        // Marking read on the receiving side turns the sender's copy to "read"; the later message
        // stays "sent".
        b.client.markRead(id, stored.id)
        a.message { it.id == stored.id && it.state == "read" }
        assertEquals(listOf("read", "sent"), a.page(id).map { it.state })
        // Accepts any report with fewer than two unread, then expects exactly one, the message not
        // yet marked read.
        assertEquals(1, b.conversation { it.id == id && it.unread < 2 }.unread)
    }

    @Test
    fun `a failed send is marked failed and goes out on retry`() {
        var failNext = true
        val real = JvmChatTransport()
        // The first POST to a messages URL throws with status 0, as if offline; every other
        // request goes to the real transport.
        val a = User(transport = { method, url, body, token, timeout ->
            if (url.endsWith("/messages") && method == "POST" && failNext) { failNext = false; throw ChatHttpError(0, "offline") }
            real.request(method, url, body, token, timeout)
        }).signedIn("350")
        val id = direct(a, "351")
        a.client.send(id, "first try")
        val failed = a.message { it.state == "failed" }
        assertEquals(listOf(failed), runBlocking { a.client.pending(id) })
        a.client.retry(failed)
        val stored = a.message { it.state == "sent" }
        assertEquals(failed.clientId, stored.clientId)
        a.message { it.state == "sent" } // its echo on the stream
        // Sent again once stored: the server keeps one copy.
        a.client.retry(failed)
        a.message { it.state == "sending" }
        a.message { it.state == "sent" }
        assertEquals(listOf(stored.id), a.page(id).map { it.id })
    }

    @Test
    fun `edit and react change the stored message`() {
        val a = User().signedIn("350")
        val id = direct(a, "351")
        a.client.send(id, "helo")
        val sent = a.message { it.state == "sent" }
        // edit reports null on success and an error text on failure, as for the unknown message id
        // below.
        assertEquals(null, answer<String?> { done -> a.client.edit(sent.id, "hello", done) })
        assertTrue(a.message { it.id == sent.id && it.body == "hello" }.wasEdited)
        a.client.react(sent.id, "👍")
        // A single reaction by this user is expected to come back as exactly this ChatReaction.
        assertEquals(ChatReaction("👍", 1, true), a.message { it.id == sent.id && it.reactions.isNotEmpty() }.reactions.single())
        assertEquals("The message could not be edited.", answer<String?> { done -> a.client.edit("m999", "x", done) })
    }

    @Test
    fun `a group is created, renamed and given members`() {
        val a = User().signedIn("350")
        // createGroup answers with the new conversation's id; the rename and the added member show
        // up together in a later conversation report.
        val id = answer<String> { done -> a.client.createGroup("Team", listOf("351"), done) }
        a.client.renameGroup(id, "Sales team")
        a.client.addMembers(id, listOf("352"))
        val group = a.conversation { it.id == id && it.members.size == 3 && it.title == "Sales team" }
        // The creator is expected to be the only admin, and the group gets a code.
        assertEquals(listOf("350"), group.admins)
        assertTrue(group.code.isNotBlank())
    }

    @Test
    fun `joining by code gives joined, pending until approved, and the error messages`() {
        val a = User().signedIn("350")
        fun join(code: String) = answer<Pair<JoinResult?, String?>> { done -> a.client.join(code) { r, e -> done(r to e) } }
        // A code with a non-digit and a code no group accepts each give an error text instead of a
        // result.
        assertEquals("That does not look like a group number.", join("12ab").second)
        assertEquals("No group has that number, or it is not accepting people.", join("9999").second)
        assertEquals("joined", join("4821").first?.state)
        // Code 7710 leaves the request pending until an admin of that group, here extension 352,
        // approves it; then the conversation reaches the joiner.
        val pending = join("7710").first!!
        assertEquals("pending", pending.state)
        val admin = User().signedIn("352")
        val request = answer<List<JoinRequest>> { done -> admin.client.joinRequests(pending.conversation, done) }.single()
        assertEquals("AL", request.initials())
        admin.client.decideJoin(request.id, true)
        a.conversation { it.id == pending.conversation }
    }

    @Test
    fun `today's calls are counted per department and hour`() {
        val a = User().signedIn("350")
        val day = answer<DayCalls> { done -> a.client.today(done) }
        // Totals, departments and the busiest value are all counted from the seeded call data.
        assertEquals(listOf(5, 2, 3), listOf(day.total, day.answered, day.missed))
        assertEquals(DayDepartment("Support", "6002", 3, 1), day.departments[1])
        assertEquals(2, day.busiest)
    }
}

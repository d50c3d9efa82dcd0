/* The chat server's replacement: sign-in, conversations, messages, groups and the event long-poll. */
package stubs.server

import ca.ls3.softphone.core.ChatAuthResult
import ca.ls3.softphone.core.ChatEvents
import ca.ls3.softphone.core.ChatMessage
import ca.ls3.softphone.core.ChatPerson
import ca.ls3.softphone.core.ChatReaction
import ca.ls3.softphone.core.Conversation
import ca.ls3.softphone.core.DayCalls
import ca.ls3.softphone.core.DayDepartment
import ca.ls3.softphone.core.JoinRequest
import ca.ls3.softphone.core.JoinResult
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class Chat(private val seed: Seed, private val pollSeconds: Long) {
    private class Room(val id: String, val kind: String, var title: String, val code: String, val takesRequests: Boolean) {
        val members = mutableListOf<String>()
        val admins = mutableListOf<String>()
        var guestsAllowed = false
        val read = mutableMapOf<String, Int>()   // member to how far they have read: an index in messages
        val muted = mutableSetOf<String>()
        val pinned = mutableSetOf<String>()
        val requests = mutableListOf<Pair<String, String>>()   // request id to extension
    }

    private class Message(val id: String, val room: String, val sender: String, var body: String, val sentAt: Long, val clientId: String) {
        var editedAt = 0L
        val reactions = linkedMapOf<String, MutableSet<String>>()
    }

    /** Something changed for [audience]: a message, a conversation or a person's presence. */
    private class Event(val seq: Long, val audience: Set<String>, val message: String? = null, val room: String? = null, val person: String? = null)

    private val lock = Object()
    private val people = seed.people.associateBy { it.extension }
    val tokens = mutableMapOf<String, String>()
    private val rooms = linkedMapOf<String, Room>()
    private val messages = mutableListOf<Message>()
    private val events = mutableListOf<Event>()
    private val lastPoll = mutableMapOf<String, Long>()
    private var seq = 0L
    private var ids = 0

    init {
        seed.groups.forEach { g ->
            rooms["g${++ids}"] = Room("g$ids", "group", g.title, g.code, g.requests).apply { members += g.admins; admins += g.admins }
        }
    }

    /** The signed-in extension for a request's token; 401 otherwise. */
    fun caller(r: Request): String = synchronized(lock) { tokens[r.token] } ?: throw HttpError(401, "Sign in again")

    fun handle(r: Request): Reply? = when ("${r.method} ${r.path}") {
        "POST /auth" -> {
            val body = r.bodyAs(JsonObject.serializer())
            val ext = body["extension"]?.jsonPrimitive?.content
            val person = people[ext]?.takeIf { it.password == body["password"]?.jsonPrimitive?.content }
                ?: throw HttpError(401, "Wrong extension or password")
            val token = UUID.randomUUID().toString()
            synchronized(lock) { tokens[token] = person.extension }
            ok(ChatAuthResult.serializer(), ChatAuthResult(token, seed.company.id, person.extension, person.name))
        }
        "GET /session" -> caller(r).let { ext ->
            ok(ChatAuthResult.serializer(), ChatAuthResult(r.token!!, seed.company.id, ext, people.getValue(ext).name))
        }
        "GET /events" -> poll(caller(r), r.query["cursor"]?.toLongOrNull() ?: 0)
        "GET /today" -> { caller(r); ok(DayCalls.serializer(), today()) }
        else -> synchronized(lock) { locked(r) }
    }

    private fun locked(r: Request): Reply? {
        if (r.path !in PATHS) return null
        val me = caller(r)
        val body = if (r.method == "POST") r.bodyAs(JsonObject.serializer()) else JsonObject(emptyMap())
        fun str(key: String) = body[key]?.jsonPrimitive?.content ?: throw HttpError(400, "$key is missing")
        fun flag(key: String) = body[key]?.jsonPrimitive?.boolean ?: throw HttpError(400, "$key is missing")
        fun list(key: String) = body[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        fun room(id: String?) = rooms[id]?.takeIf { me in it.members } ?: throw HttpError(404, "No such conversation")
        fun admin(id: String) = room(id).also { if (me !in it.admins) throw HttpError(403, "Only the group's admins can do that") }
        val conversations = ListSerializer(Conversation.serializer())
        return when ("${r.method} ${r.path}") {
            "GET /conversations" -> ok(conversations, rooms.values.filter { me in it.members }.map { view(it, me) })
            "GET /directory" -> ok(ListSerializer(ChatPerson.serializer()), seed.people.map { person(it.extension) })
            "GET /messages" -> {
                val all = messages.filter { it.room == room(r.query["conversation"]).id }
                val before = r.query["before"]?.let { id -> all.indexOfFirst { it.id == id } } ?: all.size
                ok(ListSerializer(ChatMessage.serializer()), all.subList(maxOf(0, before - PAGE), maxOf(0, before)).map { view(it, me) })
            }
            "POST /conversations" -> ok(Conversation.serializer(), view(if (str("kind") == "direct") direct(me, str("member")) else group(me, str("title"), list("members")), me))
            "POST /messages" -> {
                val room = room(str("conversation"))
                val clientId = body["client_id"]?.jsonPrimitive?.content.orEmpty()
                // Sent again with a client id that is stored already: the stored copy answers.
                val m = messages.firstOrNull { clientId.isNotEmpty() && it.clientId == clientId && it.sender == me && it.room == room.id }
                    ?: Message("m${++ids}", room.id, me, str("body"), System.currentTimeMillis(), clientId).also {
                        messages += it
                        changed(room, message = it)
                    }
                ok(ChatMessage.serializer(), view(m, me))
            }
            "POST /messages/edit", "POST /messages/react" -> {
                val m = messages.firstOrNull { it.id == str("message") && me in room(it.room).members } ?: throw HttpError(404, "No such message")
                if (r.path.endsWith("edit")) {
                    if (m.sender != me) throw HttpError(403, "Only your own messages can be edited")
                    m.body = str("body")
                    m.editedAt = System.currentTimeMillis()
                } else {
                    val who = m.reactions.getOrPut(str("emoji")) { mutableSetOf() }
                    if (!who.remove(me)) who += me
                    m.reactions.values.removeIf { it.isEmpty() }
                }
                changed(room(m.room), message = m)
                ok(ChatMessage.serializer(), view(m, me))
            }
            "POST /read" -> {
                val room = room(str("conversation"))
                val was = room.read[me] ?: -1
                val through = messages.indexOfFirst { it.id == str("message") && it.room == room.id }
                // Their senders see the messages that this read makes read.
                val nowRead = (was + 1..through).map { messages[it] }.filter { it.room == room.id && it.sender != me && !readByOthers(it) }
                room.read[me] = maxOf(was, through)
                nowRead.forEach { event(setOf(it.sender), message = it.id) }
                event(setOf(me), room = room.id)
                done()
            }
            "POST /conversations/members" -> { val room = admin(str("conversation")); room.members += list("members").filter { it in people && it !in room.members }; changed(room) }
            "POST /conversations/remove" -> { val room = admin(str("conversation")); room.members -= str("member"); room.admins -= str("member"); changed(room) }
            "POST /conversations/rename" -> { val room = admin(str("conversation")); room.title = str("title"); changed(room) }
            "POST /conversations/leave" -> { val room = room(str("conversation")); room.members -= me; room.admins -= me; changed(room) }
            "POST /conversations/pin" -> { val room = room(str("conversation")); if (flag("pinned")) room.pinned += me else room.pinned -= me; changed(room) }
            "POST /conversations/mute" -> { val room = room(str("conversation")); if (flag("muted")) room.muted += me else room.muted -= me; changed(room) }
            "POST /conversations/guests" -> { val room = admin(str("conversation")); room.guestsAllowed = flag("allowed"); changed(room) }
            "POST /join" -> join(me, str("code"))
            "GET /requests" -> ok(ListSerializer(JoinRequest.serializer()), admin(r.query["conversation"] ?: "").requests.map { (id, ext) ->
                JoinRequest(id, people.getValue(ext).name, seed.company.name)
            })
            "POST /requests/decide" -> {
                val room = rooms.values.firstOrNull { rm -> rm.requests.any { it.first == str("request") } } ?: throw HttpError(404, "No such request")
                admin(room.id)
                val request = room.requests.first { it.first == str("request") }
                room.requests -= request
                if (flag("approve") && request.second !in room.members) room.members += request.second
                changed(room, extra = setOf(request.second))
            }
            else -> null
        }
    }

    private fun direct(me: String, other: String): Room {
        if (other !in people || other == me) throw HttpError(404, "No such person")
        val id = "d-" + listOf(me, other).sorted().joinToString("-")
        return rooms.getOrPut(id) { Room(id, "direct", "", "", false).apply { members += listOf(me, other).sorted() } }
            .also { changed(it) }
    }

    private fun group(me: String, title: String, members: List<String>): Room {
        val code = generateSequence { (1000..9999).random().toString() }.first { c -> rooms.values.none { it.code == c } }
        val room = Room("g${++ids}", "group", title, code, false)
        room.members += (listOf(me) + members.filter { it in people }).distinct()
        room.admins += me
        rooms[room.id] = room
        changed(room)
        return room
    }

    private fun join(me: String, code: String): Reply {
        if (!Regex("\\d{4,8}").matches(code)) throw HttpError(400, "That is not a group number")
        val room = rooms.values.firstOrNull { it.code == code } ?: throw HttpError(404, "No group has that number")
        val state = when {
            me in room.members -> "joined"
            room.takesRequests -> {
                if (room.requests.none { it.second == me }) room.requests += "r${++ids}" to me
                changed(room)
                "pending"
            }
            else -> { room.members += me; changed(room); "joined" }
        }
        return ok(JoinResult.serializer(), JoinResult(state, room.title, seed.company.name, room.id))
    }

    private fun done() = Reply(200, "{\"ok\":true}")

    /** Records a change that the room's members (and [extra]) see through their events. */
    private fun changed(room: Room, message: Message? = null, extra: Set<String> = emptySet()): Reply {
        event(room.members.toSet() + extra, message = message?.id, room = room.id)
        return done()
    }

    private fun event(audience: Set<String>, message: String? = null, room: String? = null, person: String? = null) {
        events += Event(++seq, audience, message, room, person)
        lock.notifyAll()
    }

    private fun poll(me: String, cursor: Long): Reply = synchronized(lock) {
        if (cursor > seq) return ok(ChatEvents.serializer(), ChatEvents(seq, reload = true))
        val wasOnline = online(me)
        lastPoll[me] = Long.MAX_VALUE
        if (!wasOnline) event(people.keys, person = me)
        val until = System.currentTimeMillis() + pollSeconds * 1000
        var mine: List<Event>
        while (true) {
            wentOffline()
            mine = events.filter { it.seq > cursor && me in it.audience }
            val left = until - System.currentTimeMillis()
            if (mine.isNotEmpty() || left <= 0) break
            lock.wait(minOf(left, 1000))
        }
        lastPoll[me] = System.currentTimeMillis()
        ok(ChatEvents.serializer(), ChatEvents(
            cursor = seq,
            messages = mine.mapNotNull { it.message }.distinct().mapNotNull { id -> messages.firstOrNull { it.id == id } }.map { view(it, me) },
            conversations = mine.mapNotNull { it.room }.distinct().mapNotNull { rooms[it] }.filter { me in it.members }.map { view(it, me) },
            presence = mine.mapNotNull { it.person }.distinct().map { person(it) },
        ))
    }

    /** Online while polling, and for a little over a long-poll time after each poll. */
    private fun online(ext: String) = (lastPoll[ext] ?: 0) > System.currentTimeMillis() - (pollSeconds * 1000 + 2000)

    /** Announces, once, those who stopped polling; their next poll announces them online again. */
    private fun wentOffline() = lastPoll.keys.filter { !online(it) }.forEach { ext ->
        lastPoll -= ext
        event(people.keys, person = ext)
    }

    private fun person(ext: String) = people.getValue(ext).let {
        ChatPerson(it.extension, it.name, it.department, if (online(ext)) "online" else "offline")
    }

    private fun view(m: Message, me: String) = ChatMessage(
        m.id, m.room, m.sender, people[m.sender]?.name.orEmpty(), m.body, m.sentAt, m.clientId,
        if (m.sender == me && readByOthers(m)) "read" else "sent",
        editedAt = m.editedAt, reactions = m.reactions.map { (emoji, who) -> ChatReaction(emoji, who.size, me in who) },
    )

    /** Whether a member other than its sender has read through [m]. */
    private fun readByOthers(m: Message): Boolean {
        val at = messages.indexOf(m)
        return rooms[m.room]?.read?.any { (ext, through) -> ext != m.sender && through >= at } == true
    }

    private fun view(room: Room, me: String): Conversation {
        val last = messages.lastOrNull { it.room == room.id }
        val other = room.members.firstOrNull { it != me }.takeIf { room.kind == "direct" }.orEmpty()
        return Conversation(
            id = room.id, code = room.code, kind = room.kind, title = room.title,
            members = room.members.toList(), memberNames = room.members.map { people[it]?.name.orEmpty() },
            otherExtension = other, otherName = people[other]?.name.orEmpty(),
            lastBody = last?.body.orEmpty(), lastSenderExtension = last?.sender.orEmpty(), lastAt = last?.sentAt ?: 0,
            unread = messages.withIndex().count { (i, m) -> m.room == room.id && m.sender != me && i > (room.read[me] ?: -1) },
            muted = me in room.muted, pinned = me in room.pinned,
            admins = room.admins.toList(), guestsAllowed = room.guestsAllowed,
            pendingRequests = if (me in room.admins) room.requests.size else 0,
        )
    }

    /** Today's calls from the seed: totals, per department and per hour. */
    private fun today() = DayCalls(
        total = seed.calls.size,
        answered = seed.calls.count { it.answered },
        missed = seed.calls.count { !it.answered },
        departments = seed.departments.map { d ->
            val calls = seed.calls.filter { it.department == d.name }
            DayDepartment(d.name, d.line, calls.size, calls.count { it.answered })
        },
        hours = seed.calls.groupingBy { it.time.take(2) }.eachCount().toSortedMap(),
    )

    private companion object {
        const val PAGE = 50
        val PATHS = setOf(
            "/conversations", "/directory", "/messages", "/messages/edit", "/messages/react", "/read", "/join",
            "/requests", "/requests/decide", "/conversations/members", "/conversations/remove",
            "/conversations/rename", "/conversations/leave", "/conversations/pin", "/conversations/mute",
            "/conversations/guests",
        )
    }
}

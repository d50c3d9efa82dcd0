/*
 * The softphone API's replacement (/api/softphone): tasks and lists, the call board, remote
 * do-not-disturb and call outcomes, for the person whose chat sign-in token comes with the request.
 * The PBX monitor behind the board is not rebuilt: the board is made from the seed's calls and its
 * board section.
 */
package stubs.server

import ca.ls3.softphone.core.Board
import ca.ls3.softphone.core.BoardBlocks
import ca.ls3.softphone.core.BoardCaller
import ca.ls3.softphone.core.BoardIssue
import ca.ls3.softphone.core.BoardIssues
import ca.ls3.softphone.core.BoardStats
import ca.ls3.softphone.core.CallOutcome
import ca.ls3.softphone.core.CallerCall
import ca.ls3.softphone.core.CallerReason
import ca.ls3.softphone.core.CallersReport
import ca.ls3.softphone.core.HourlyCalls
import ca.ls3.softphone.core.IssueCall
import ca.ls3.softphone.core.IssuesReport
import ca.ls3.softphone.core.ListsAnswer
import ca.ls3.softphone.core.MissedCall
import ca.ls3.softphone.core.NamedList
import ca.ls3.softphone.core.PhoneTask
import ca.ls3.softphone.core.QueueHours
import ca.ls3.softphone.core.TODAY_MAX
import ca.ls3.softphone.core.TaskCompany
import ca.ls3.softphone.core.TaskList
import ca.ls3.softphone.core.TaskPerson
import ca.ls3.softphone.core.sameNumber
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Answers only paths under /api/softphone, for the seed person whose extension `chat.caller` gives
 * for the request. Tasks, lists, do-not-disturb extensions and acknowledged missed calls are kept
 * in memory. New task and list ids come from one counter that starts at the highest seed id. Every
 * change to an existing task goes through `change`. Only the owner may mark a task done, pin it or
 * snooze it, while whoever gave the task may also edit, give or delete it. A finished task drops
 * out of every list and can be reached again only by /done, which may reopen it. Pinning stops at
 * TODAY_MAX tasks for today. The board, issues, callers and call outcome are all made from the
 * seed's calls and its board section.
 */
class SoftphoneApi(private val seed: Seed, private val chat: Chat) {
    private class Task(val id: Int, var owner: Int, var title: String, var notes: String?, var dueOn: String?, var listId: Int?) {
        var pinnedOn: String? = null
        var pinOrder: Int? = null
        var snoozedUntil: String? = null
        var givenBy: Int? = null
        var done = false
    }

    private val tasks = seed.tasks.map { Task(it.id, it.owner, it.title, it.notes, it.dueOn, it.list) }.toMutableList()
    private val lists = seed.lists.toMutableList()
    private val dnd = mutableSetOf<String>()
    private val acked = mutableSetOf<String>()
    private val company = TaskCompany(seed.company.id, seed.company.name)
    private var ids = (tasks.map { it.id } + lists.map { it.id }).maxOrNull() ?: 0

    @Synchronized
    fun handle(r: Request): Reply? {
        if (!r.path.startsWith(PREFIX)) return null
        val me = seed.people.first { it.extension == chat.caller(r) }
        val path = r.path.removePrefix(PREFIX)
        val body = if (r.method == "POST") r.bodyAs(JsonObject.serializer()) else JsonObject(emptyMap())
        val today = LocalDate.now().toString()
        val task = Regex("/tasks/(\\d+)(/\\w+)?").matchEntire(path)
        return when {
            task != null && r.method == "POST" -> change(me.id, task.groupValues[1].toInt(), task.groupValues[2], body, today)
            path == "/tasks" && r.method == "POST" -> {
                val t = Task(++ids, me.id, str(body, "title"), opt(body, "notes"), opt(body, "due_on"), opt(body, "list_id")?.toInt())
                tasks += t
                ok(PhoneTask.serializer(), view(t, me.id))
            }
            path == "/tasks" -> {
                val list = r.query["list"]?.toIntOrNull()
                val shown = tasks.filter { !it.done && if (list != null) it.listId == list else (it.owner == me.id || it.givenBy == me.id) }
                ok(TaskList.serializer(), TaskList(me.name, tasks = shown.map { view(it, me.id) }, api = API, today = today))
            }
            path == "/lists" && r.method == "POST" -> {
                val name = str(body, "name").ifBlank { throw HttpError(422, "A list needs a name") }
                ok(NamedList.serializer(), NamedList(++ids, name).also { lists += it })
            }
            path == "/lists" -> ok(ListsAnswer.serializer(), ListsAnswer(
                company, lists.map { l -> l.copy(open = tasks.count { !it.done && it.listId == l.id }) },
                mine = tasks.count { !it.done && it.owner == me.id },
                given = tasks.count { !it.done && it.givenBy == me.id && it.owner != me.id },
                api = API, today = today,
            ))
            path == "/people" -> Reply(200, buildJsonObject {
                put("people", json.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(TaskPerson.serializer()),
                    seed.people.map { p -> TaskPerson(p.id, p.name, tasks.count { !it.done && it.owner == p.id }) }))
            }.toString())
            path == "/dashboard" -> ok(Board.serializer(), board())
            path == "/issues" -> ok(IssuesReport.serializer(), issues(r.query["range"] ?: "today", r.query["reason"]))
            path == "/callers" -> ok(CallersReport.serializer(), callers(r.query["range"] ?: "week", r.query["number"]))
            path.matches(Regex("/missed/[\\d.]+/ack")) && r.method == "POST" -> {
                val id = path.split('/')[2]
                if (missed().none { it.uniqueid == id }) throw HttpError(404, "No such missed call")
                acked += id
                Reply(200, "{\"ok\":true}")
            }
            path == "/dnd" -> {
                if (r.method == "POST") body["all"]?.jsonPrimitive?.boolean?.let { if (it) dnd += me.extension else dnd -= me.extension }
                Reply(200, "{\"all\":${me.extension in dnd}}")
            }
            path == "/call-outcome" -> ok(CallOutcome.serializer(), outcome(r.query["number"].orEmpty(), r.query["at"]?.toLongOrNull() ?: 0))
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun str(body: JsonObject, key: String) = opt(body, key) ?: throw HttpError(422, "$key is missing")
    private fun opt(body: JsonObject, key: String) = body[key]?.jsonPrimitive?.takeIf { it.content != "null" }?.content

    private fun change(me: Int, id: Int, action: String, body: JsonObject, today: String): Reply {
        val t = tasks.firstOrNull { it.id == id && !it.done || it.id == id && action == "/done" } ?: throw HttpError(404, "That task is gone")
        val ownerOnly = action in setOf("/done", "/pin", "/snooze")
        if (t.owner != me && (ownerOnly || t.givenBy != me)) throw HttpError(403, "That task belongs to someone else.")
        when (action) {
            "" -> { t.title = str(body, "title"); t.notes = opt(body, "notes"); t.dueOn = opt(body, "due_on"); t.listId = opt(body, "list_id")?.toInt() }
            "/done" -> t.done = body["done"]?.jsonPrimitive?.boolean ?: true
            "/pin" -> if (body["on"]?.jsonPrimitive?.boolean == true) {
                val pinned = tasks.filter { !it.done && it.owner == me && it.pinnedOn == today }
                if (t !in pinned) {
                    if (pinned.size >= TODAY_MAX) throw HttpError(422, "Today already has $TODAY_MAX tasks. Take one off first.")
                    t.pinnedOn = today
                    t.pinOrder = (pinned.mapNotNull { it.pinOrder }.maxOrNull() ?: 0) + 1
                }
            } else { t.pinnedOn = null; t.pinOrder = null }
            "/snooze" -> { t.snoozedUntil = str(body, "until"); t.pinnedOn = null; t.pinOrder = null }
            "/give" -> {
                val to = body["person_id"]?.jsonPrimitive?.int
                if (seed.people.none { it.id == to }) throw HttpError(404, "No such person")
                t.owner = to!!
                t.givenBy = me
                t.pinnedOn = null
                t.pinOrder = null
            }
            "/delete" -> tasks -= t
            else -> throw HttpError(404, "Not found")
        }
        return ok(PhoneTask.serializer(), view(t, me))
    }

    private fun view(t: Task, me: Int) = PhoneTask(
        id = t.id, title = t.title, notes = t.notes, dueOn = t.dueOn, listId = t.listId,
        listName = lists.firstOrNull { it.id == t.listId }?.name,
        pinnedOn = t.pinnedOn, pinOrder = t.pinOrder, snoozedUntil = t.snoozedUntil,
        givenBy = t.givenBy?.let { g -> seed.people.first { it.id == g }.name },
        person = seed.people.first { it.id == t.owner }.let { TaskPerson(it.id, it.name) },
        mine = t.owner == me, givenByMe = t.givenBy == me && t.owner != me,
    )

    private fun missed() = seed.calls.filter { !it.answered && it.uniqueid !in acked }
        .map { MissedCall(it.uniqueid, it.number, it.name, it.time, it.seconds) }

    private fun hours(calls: List<SeedCall>) = (0..23).map { h -> calls.count { it.time.take(2).toInt() == h } }

    private fun board(): Board {
        val b = seed.board ?: throw HttpError(404, "This company has no board")
        val missed = missed()
        val issues = issues("today", null)
        return Board(true, company, OffsetDateTime.now().toString(), BoardBlocks(
            stats = BoardStats(
                waiting = b.queued.size, longestWait = b.queued.maxOfOrNull { it.wait } ?: 0,
                online = b.extensions.count { it.registered }, totalExtensions = b.extensions.size,
                onCalls = b.active.size, missed = missed.size, todayCalls = seed.calls.size, parked = b.parked.size,
            ),
            queued = b.queued, active = b.active, missed = missed, parked = b.parked, extensions = b.extensions,
            today = HourlyCalls((0..23).map { it.toString().padStart(2, '0') }, hours(seed.calls),
                seed.departments.map { d -> QueueHours(d.name, hours(seed.calls.filter { it.department == d.name })) }),
            issues = BoardIssues(issues.sorted, 0, issues.reasons),
            callers = callers("today", null).callers,
        ))
    }

    private fun issues(range: String, reason: String?): IssuesReport {
        val withReason = seed.calls.filter { it.reason.isNotBlank() }
        return IssuesReport(
            range, withReason.size,
            withReason.groupingBy { it.reason }.eachCount().map { (name, n) -> BoardIssue(name, n) },
            reason, reason?.let { why ->
                withReason.filter { it.reason == why }.map { IssueCall(it.uniqueid, it.time, it.number, it.answeredBy.orEmpty(), it.reason) }
            },
        )
    }

    private fun callers(range: String, number: String?): CallersReport {
        val groups = seed.calls.groupBy { it.number }.map { (n, calls) ->
            BoardCaller(n, calls.first().name, calls.size, calls.count { it.answered }, calls.count { !it.answered }, calls.last().time,
                calls.filter { it.reason.isNotBlank() }.groupingBy { it.reason }.eachCount().map { (k, v) -> CallerReason(k, v) })
        }
        return CallersReport(range, groups, number, number?.let { n ->
            seed.calls.filter { it.number == n }.map {
                CallerCall(it.time, it.answered, if (it.answered) "answered" else "missed", it.answeredBy.orEmpty(), it.reason)
            }
        })
    }

    /** The seed call from [number] nearest to [at] (epoch seconds), taking seed times as today's. */
    private fun outcome(number: String, at: Long): CallOutcome {
        val zone = ZoneId.systemDefault()
        val call = seed.calls.filter { sameNumber(it.number, number) }
            .minByOrNull { Math.abs(LocalDate.now().atTime(LocalTime.parse(it.time)).atZone(zone).toEpochSecond() - at) }
            ?: throw HttpError(404, "No call from that number")
        return CallOutcome(call.answeredBy, call.extension, live = false)
    }

    private companion object {
        const val PREFIX = "/api/softphone"
        const val API = 1
    }
}

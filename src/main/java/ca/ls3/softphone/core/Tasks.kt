package ca.ls3.softphone.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

// Pure logic for the to-do screen: ordering, the things you're allowed to do to a row, and what a
// failed action can tell the person.

/** At most this many tasks on Today. */
const val TODAY_MAX = 3

/**
 * Resolve what "today" means from what the server said, not from this phone's clock.
 *
 * A server day is trusted only when it was read on the device's current day; anything else falls
 * back to the device's day.
 */
fun serverToday(serverDay: String?, readOn: String?, deviceToday: String): String =
    if (serverDay != null && readOn == deviceToday) serverDay else deviceToday

/**
 * The sentence a server refusal carries in its `error` field.
 *
 * Only 4xx refusals other than 401 are honoured; anything without a readable sentence returns null.
 * Trimmed, without a trailing period, and sentence-cased.
 */
fun serverReason(e: Throwable?): String? {
    val http = e as? ChatHttpError ?: return null
    // A 401 is left out even though it is in the 4xx range.
    if (http.status !in 400..499 || http.status == 401) return null
    val error = runCatching { taskJson.parseToJsonElement(http.message.orEmpty()) }
        .getOrNull() as? JsonObject
    // A non-string `error`, such as a number, gives null.
    val sentence = (error?.get("error") as? JsonPrimitive)?.takeIf { it.isString }
        ?.content?.trim()?.removeSuffix(".")?.trim()
    if (sentence.isNullOrEmpty()) return null
    return sentence.replaceFirstChar { it.uppercaseChar() }
}

/** The date for a local-midnight epoch-millis value, as `yyyy-MM-dd`. */
fun localDateOf(localMidnightMillis: Long): String {
    // Days since epoch, then the civil-from-days inverse.
    val dayMillis = 86_400_000L
    // Adding half a day before flooring rounds to the nearest day, so a midnight up to 12 hours
    // off UTC still lands on its own date. The 719468 moves day zero to 0000-03-01, so each year
    // runs March to February and the leap day comes last. For example, 0 gives z=719468, era=4,
    // yoe=369, doy=306 and mp=10, which works out to 1970-01-01.
    val z = Math.floorDiv(localMidnightMillis + dayMillis / 2, dayMillis) + 719468
    val era = Math.floorDiv(z, 146097)
    val doe = z - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    val year = y + (if (month <= 2) 1 else 0)
    return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}

/** Days since 1970-01-01 for a `yyyy-MM-dd` date. */
fun epochDay(date: String): Long {
    // This throws when there are fewer than three parts or a part isn't a number, and ignores any
    // extra parts. dueLabel catches these failures.
    val (y, m, d) = date.split("-").map { it.toLong() }
    val yAdj = if (m <= 2L) y - 1L else y
    val era = Math.floorDiv(yAdj, 400L)
    val yoe = yAdj - era * 400L
    // Months are counted from March (March=0), matching localDateOf; 2026-03-01 gives doy=0.
    val doy = (153L * (if (m > 2L) m - 3L else m + 9L) + 2L) / 5L + d - 1L
    val doe = yoe * 365L + yoe / 4L - yoe / 100L + doy
    return era * 146097L + doe - 719468L
}

/** The `yyyy-MM-dd` that follows [date], counted in days rather than calendar side-effects. */
fun nextDay(date: String): String = localDateOf((epochDay(date) + 1) * 86_400_000L)

/** 1970-01-01 was a Thursday. */
private val WEEKDAYS = listOf("Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed")
private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * The label a task row shows against its due date, and how far away that date is.
 *
 * Null when there's no date or [today] won't parse. A due date that won't parse, or isn't a real
 * calendar day, is shown as written with [Long.MAX_VALUE] as its offset.
 */
fun dueLabel(due: String?, today: String): DueLabel? {
    if (due == null) return null
    val todayDay = runCatching { epochDay(today) }.getOrNull() ?: return null
    val dueDay = runCatching { epochDay(due) }.getOrNull()
    // epochDay() happily computes a day count for "2026-02-31", which it then round-trips into
    // "2026-03-03". A date that doesn't round-trip isn't a real day, so it is shown as written.
    if (dueDay == null || localDateOf(dueDay * 86_400_000L) != due) return DueLabel(due, Long.MAX_VALUE)
    val off = dueDay - todayDay
    return when {
        off < 0 -> DueLabel("Overdue", off)
        off == 0L -> DueLabel("Today", off)
        off == 1L -> DueLabel("Tomorrow", off)
        // Day 0 was a Thursday, so the day count mod 7 indexes WEEKDAYS; floorMod keeps days
        // before 1970 in 0..6.
        off < 7 -> DueLabel(WEEKDAYS[Math.floorMod(dueDay, 7L).toInt()], off)
        else -> {
            val (year, month, day) = due.split("-")
            // This compares the year text with the first four characters of today, so the year is
            // shown only for other years.
            val sameYear = year == today.take(4)
            DueLabel(
                "${MONTHS[month.toInt() - 1]} ${day.toInt()}${if (sameYear) "" else ", ${year.toInt()}"}",
                off,
            )
        }
    }
}

/** Tasks by rank (unranked last), then account, then id. */
val taskOrder: Comparator<TaskRow> = compareBy(
    { it.task.rank ?: Int.MAX_VALUE },
    { it.account },
    { it.task.id },
)

/** Rows without duplicates collected across lists, sorted by [taskOrder]. */
fun mergeTaskRows(rows: List<TaskRow>): List<TaskRow> =
    rows.distinctBy { it.key }.sortedWith(taskOrder)

/** Rows pinned on the day [todayOf] gives for them. */
private fun pinnedToday(rows: List<TaskRow>, todayOf: (TaskRow) -> String): List<TaskRow> =
    rows.distinctBy { it.key }.filter { it.task.pinnedOn == todayOf(it) }

/** The rows to show as Today, in pin order, capped at [TODAY_MAX]. */
fun todayRows(rows: List<TaskRow>, todayOf: (TaskRow) -> String): List<TaskRow> =
    pinnedToday(rows, todayOf).sortedWith(
        compareBy({ it.task.pinOrder ?: Int.MAX_VALUE }, { it.account }, { it.task.id }),
    ).take(TODAY_MAX)

/** Convenience for the one-account case, and for tests. */
fun todayRows(rows: List<TaskRow>, today: String): List<TaskRow> =
    todayRows(rows) { today }

/** Whether fewer than [TODAY_MAX] rows are pinned today. */
fun canPinMore(rows: List<TaskRow>, todayOf: (TaskRow) -> String): Boolean =
    pinnedToday(rows, todayOf).size < TODAY_MAX

/** Convenience for the one-account case. */
fun canPinMore(rows: List<TaskRow>, today: String): Boolean =
    canPinMore(rows) { today }

/** Tasks given to you by someone else. */
fun givenToMe(rows: List<TaskRow>): List<TaskRow> =
    rows.filter { it.task.givenBy != null && !it.task.givenByMe }

/** The actions a row's menu offers, depending on whether lists are available and whose task it is. */
fun taskActions(row: TaskRow, lists: Boolean, pinnedToday: Boolean, roomToday: Boolean): List<TaskAction> =
    when {
        // Without lists, only your own task can be edited.
        !lists -> if (row.task.mine) listOf(TaskAction.Edit) else emptyList()
        row.task.mine -> listOf(
            when {
                // An already pinned row offers TakeOffToday even when Today still has room.
                pinnedToday -> TaskAction.TakeOffToday
                roomToday -> TaskAction.Prioritize
                else -> TaskAction.TodayFull
            },
            TaskAction.GiveTo,
            TaskAction.Snooze,
            TaskAction.Edit,
            TaskAction.Delete,
        )
        // A task you gave away keeps GiveTo, Edit and Delete but gets no Today or Snooze action.
        row.task.givenByMe -> listOf(TaskAction.GiveTo, TaskAction.Edit, TaskAction.Delete)
        else -> emptyList()
    }

/** A colleague's task is not yours to complete. */
fun canTick(row: TaskRow): Boolean = row.task.mine

/** Tolerant of keys this client doesn't know about yet. */
val taskJson: Json = Json { ignoreUnknownKeys = true }

fun parseTaskList(text: String): TaskList {
    // Accepts either a bare array of tasks or an object wrapping them.
    val root = taskJson.parseToJsonElement(text)
    return if (root is JsonArray) {
        TaskList(tasks = taskJson.decodeFromJsonElement(ListSerializer(PhoneTask.serializer()), root))
    } else {
        taskJson.decodeFromJsonElement(TaskList.serializer(), root)
    }
}

/** Accepts either a bare array of lists or the full answer object. */
fun parseLists(text: String): ListsAnswer {
    val root = taskJson.parseToJsonElement(text)
    return if (root is JsonArray) {
        // A bare array has no counts; the other fields keep their defaults.
        ListsAnswer(lists = taskJson.decodeFromJsonElement(ListSerializer(NamedList.serializer()), root))
    } else {
        taskJson.decodeFromJsonElement(ListsAnswer.serializer(), root)
    }
}

/**
 * Accepts a bare array of people or an object with a `people` array (missing means empty);
 * anything else surfaces as a parse failure.
 */
fun parsePeople(text: String): List<TaskPerson> {
    val root = taskJson.parseToJsonElement(text)
    val people = when (root) {
        is JsonObject -> root["people"]?.jsonArray ?: JsonArray(emptyList())
        else -> root.jsonArray
    }
    return taskJson.decodeFromJsonElement(ListSerializer(TaskPerson.serializer()), people)
}

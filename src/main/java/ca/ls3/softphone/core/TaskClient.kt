package ca.ls3.softphone.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Klient API zadań ({@code /api/softphone/tasks}), [parseTaskList] jako parser.
 */
class TaskClient(
    private val transport: ChatTransport,
    private val baseUrl: String,
    private val token: String,
) {
    /** Zadania aktywnego użytkownika. */
    fun list(): TaskList = parseTaskList(get(url()))

    /** Zadania wybranej listy. */
    fun listTasks(id: Int): TaskList = parseTaskList(get(url() + "?list=$id"))

    /** Nazwane listy zadań. */
    fun lists(): ListsAnswer = parseLists(get(listsUrl()))

    /** Osoby-adresaci „daj komuś”. */
    fun people(): List<TaskPerson> = parsePeople(get("${base()}/api/softphone/people"))

    /** Utwórz nazwaną listę → {@link NamedList} (null, gdy odpowiedź nie jest listą). */
    fun createList(name: String): NamedList? {
        val answer = post(listsUrl(), json.encodeToString(ListBody(name.trim())))
        // Only decoding is guarded, so an answer that is not a NamedList gives null, while a
        // failure inside post still propagates.
        return runCatching { json.decodeFromString<NamedList>(answer) }.getOrNull()
    }

    /** Utwórz zadanie; puste notatki i termin wysyłane jako null. */
    fun add(title: String, notes: String? = null, dueOn: String? = null, listId: Int? = null) {
        // Notes are trimmed before the blank check, so "  " becomes null, but dueOn is only
        // blank-checked, not trimmed. A title that trims to empty is still sent.
        post(url(), json.encodeToString(NewTask(title.trim(), notes?.trim()?.ifBlank { null }, dueOn?.ifBlank { null }, listId)))
    }

    /** Koryguj zadanie; puste notatki i termin wysyłane jako null. */
    fun update(id: Int, title: String, notes: String? = null, dueOn: String? = null, listId: Int? = null) {
        post("${url()}/$id", json.encodeToString(TaskEdit(title.trim(), notes?.trim()?.ifBlank { null }, dueOn?.ifBlank { null }, listId)))
    }

    /** Odhacz / przywróć zadanie. */
    fun done(id: Int, done: Boolean = true) {
        post("${url()}/$id/done", json.encodeToString(DoneBody(done)))
    }

    /** Przypnij / odepnij zadanie. */
    fun pin(id: Int, on: Boolean) {
        post("${url()}/$id/pin", json.encodeToString(PinBody(on)))
    }

    /** Odłóż zadanie na datę. */
    fun snooze(id: Int, until: String) {
        post("${url()}/$id/snooze", json.encodeToString(SnoozeBody(until)))
    }

    /** Daj zadanie komuś. */
    fun give(id: Int, personId: Int) {
        post("${url()}/$id/give", json.encodeToString(GiveBody(personId)))
    }

    /** Usuń zadanie. */
    fun delete(id: Int) {
        // The body is an empty JSON object rather than null.
        post("${url()}/$id/delete", "{}")
    }

    /**
     * The same token and timeout go with every request.
     */
    private fun get(u: String): String = transport.request("GET", u, null, token, TIMEOUT)

    private fun post(u: String, body: String): String =
        transport.request("POST", u, body, token, TIMEOUT)

    private fun base(): String = baseUrl.trimEnd('/')

    private fun listsUrl(): String = "${base()}/api/softphone/lists"

    private fun url(): String = "${base()}/api/softphone/tasks"

    private companion object {
        const val TIMEOUT = 15_000
        val json = taskJson
    }
}

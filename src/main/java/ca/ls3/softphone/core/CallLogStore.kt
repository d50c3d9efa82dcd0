/*
 * Persists call history as one JSON array file; add rereads the list, prepends the new entry and
 * rewrites the whole file under the instance lock.
 */
package ca.ls3.softphone.core

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-disk call-history store (JSON) in ~/.ls3softphone/calllog.json.
 * Newest entries first; capped at [max].
 */
class CallLogStore(dir: File = File(System.getProperty("user.home"), ".ls3softphone")) {
    private val file = File(dir.apply { mkdirs() }, "calllog.json")
    /**
     * Unknown keys in stored records are skipped when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }
    private val max = 500

    @Synchronized
    fun all(): List<CallLogEntry> = runCatching {
        // Any read or parse failure, including a missing file, yields an empty list.
        json.decodeFromString(ListSerializer(CallLogEntry.serializer()), file.readText())
    }.getOrDefault(emptyList())

    @Synchronized
    fun add(entry: CallLogEntry) {
        // With 500 entries stored, adding one drops the oldest.
        val updated = (listOf(entry) + all()).take(max)
        file.writeText(json.encodeToString(ListSerializer(CallLogEntry.serializer()), updated))
    }

    /** Replace the whole log. */
    @Synchronized
    fun replaceAll(entries: List<CallLogEntry>) {
        // Keeps only the first 500 entries given.
        file.writeText(json.encodeToString(ListSerializer(CallLogEntry.serializer()), entries.take(max)))
    }
}

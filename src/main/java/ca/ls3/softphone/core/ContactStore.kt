package ca.ls3.softphone.core

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Local contact list persisted as one small JSON file. [save] rewrites the whole list each time.
 */
class ContactStore(
    dir: File = File(System.getProperty("user.home"), ".ls3softphone")
) {
    private val dir: File = dir.apply { mkdirs() }
    private val file = File(this.dir, "contacts.json")
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** Set when the file existed but could not be read/decoded; [all] then returns empty rather
     *  than throwing, and keeps a copy of the unreadable file as contacts.broken.json. */
    var lastError: String? = null
        private set

    fun all(): List<Contact> {
        if (!file.exists()) return emptyList()
        return try {
            val text = file.readText()
            json.decodeFromString(ListSerializer(Contact.serializer()), text)
                .sortedBy { it.name.lowercase() }
        } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            // A failed copy is ignored, and only the newest unreadable file is kept.
            runCatching { file.copyTo(File(dir, "contacts.broken.json"), overwrite = true) }
            emptyList()
        }
    }

    fun save(list: List<Contact>) {
        // Writing a temp file first leaves the old list intact if encoding or writing throws.
        val tmp = File(dir, "contacts.json.tmp")
        tmp.writeText(
            json.encodeToString(ListSerializer(Contact.serializer()), list.sortedBy { it.name.lowercase() })
        )
        // renameTo can fail, for example when the target exists; the fallback then copies the text
        // over and deletes the temp file.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }
}

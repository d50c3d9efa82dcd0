/*
 * Every call rereads the whole file and rewrites it after one change, so nothing is cached and the
 * file alone holds state.
 */
package ca.ls3.softphone.core

import java.io.File

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Desktop session store: one small JSON map of company label -> opaque token in the
 * user's home directory, owner-readable only on POSIX filesystems. Failure (read-only
 * home directory, permissions) degrades silently to remember-nothing.
 */
class JvmChatSessionStore(
    dir: File = File(System.getProperty("user.home"), ".ls3softphone"),
) : ChatSessionStore {

    private val dir: File = dir.apply { mkdirs() }
    private val file = File(this.dir, "chat-tokens.json")
    private val json = Json { ignoreUnknownKeys = true }

    override fun saveToken(companyLabel: String, token: String) {
        // An existing label's token is replaced.
        write(read() + (companyLabel to token))
    }

    /**
     * Empty string means no token is stored.
     */
    override fun loadToken(companyLabel: String): String = read()[companyLabel] ?: ""

    override fun forgetToken(companyLabel: String) {
        write(read() - companyLabel)
    }

    private fun read(): Map<String, String> = runCatching {
        if (!file.exists()) {
            emptyMap()
        } else {
            // Malformed JSON throws here and yields an empty map, so the next save rewrites the
            // file with only the new entry.
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), file.readText())
        }
    }.getOrDefault(emptyMap())

    private fun write(tokens: Map<String, String>) {
        runCatching {
            file.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), tokens))
            // Owner-only permissions where the filesystem supports them.
            file.setReadable(false, false)
            file.setWritable(false, false)
            file.setReadable(true, true)
            file.setWritable(true, true)
        }
    }
}

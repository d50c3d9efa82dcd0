/*
 * Keeps the portal settings as key=value lines in one properties file, which by default sits in a
 * hidden folder under the user's home directory. Every getter re-reads the whole file through
 * values(). Every setter reads the file, changes one key and rewrites it through a temporary file.
 * Both reading and writing lock the instance, so one write's read-modify-write cannot interleave
 * with another.
 */
package ca.ls3.softphone.core

import java.io.File

/** Desktop store: a small properties file under the user's home directory. */
class JvmNetPortalStore(private val dir: File? = null) : NetPortalStore {

    private val file: File by lazy {
        val d = dir ?: File(System.getProperty("user.home"), ".ls3softphone").also { it.mkdirs() }
        File(d, "netportal.properties")
    }

    @Synchronized
    private fun values(): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        // Read errors are swallowed, so an unreadable file acts like an empty one and every getter
        // returns its default. Each line splits at its first '=', so a value may itself contain
        // '='. A line starting with '=' or '#' is skipped.
        runCatching {
            if (file.isFile) file.readLines().forEach { line ->
                val i = line.indexOf('=')
                if (i > 0 && !line.startsWith("#")) out[line.substring(0, i)] = line.substring(i + 1)
            }
        }
        return out
    }

    private fun read(key: String): String = values()[key].orEmpty()

    @Synchronized
    private fun write(key: String, value: String) {
        runCatching {
            val vals = values()
            vals[key] = value
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(vals.entries.joinToString("\n") { "${it.key}=${it.value}" })
            // Access is narrowed to the owner before the temporary file replaces the real one.
            tmp.setReadable(false, false); tmp.setReadable(true, true)
            tmp.setWritable(false, false); tmp.setWritable(true, true)
            // If renaming over the existing file fails, the old file is deleted and the rename is
            // tried once more. A write that fails throws, so the caller knows the setting is lost.
            if (!tmp.renameTo(file)) {
                file.delete()
                if (!tmp.renameTo(file)) throw java.io.IOException("$file could not be written")
            }
        }.getOrThrow()
    }

    override var host: String get() = read("host"); set(v) = write("host", v)
    override var token: String get() = read("token"); set(v) = write("token", v)
    override var portalUser: String get() = read("user"); set(v) = write("user", v)
    override var networksJson: String get() = read("networks"); set(v) = write("networks", v)
    /**
     * A stored "5" reads back as 30, and "5000" reads back as 900. A missing or non-numeric value
     * gives 60.
     */
    override var pollSeconds: Int get() = read("poll").toIntOrNull()?.coerceIn(30, 900) ?: 60
        set(v) = write("poll", v.coerceIn(30, 900).toString())
    override var announced: Set<Int>
        get() = read("announced").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        set(v) = write("announced", v.joinToString(","))
    override var lastSnapshot: String get() = read("snapshot"); set(v) = write("snapshot", v)

    /**
     * A missing key reads as "true". Any stored text other than "true" (in any letter case) reads
     * as false.
     */
    var alarmOnCritical: Boolean get() = read("alarm").ifEmpty { "true" }.toBoolean()
        set(v) = write("alarm", v.toString())
    var alarmToneId: String get() = read("tone"); set(v) = write("tone", v)
}

package ca.ls3.softphone.core

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Asks the update server whether a newer Bridge release exists, and downloads it if so.
 *
 * Deliberately naive: fetch one small JSON file, read one version string,
 * download one installer. The check fails by returning null; the download
 * throws when the file cannot be fetched, verified or saved.
 */
object UpdateCheck {

    private const val BASE = "https://updates.example/bridge/"
    // Unique query param on every request + no-store headers keep a cached
    // copy of this file from being used.
    private const val MANIFEST = BASE + "latest.json"

    private val json = Json { ignoreUnknownKeys = true }

    /** Which installer matches this build. */
    val platform: String by lazy {
        val android = runCatching { Class.forName("android.os.Build") }.isSuccess
        if (android) "android" else {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            when {
                "mac" in os -> "macos"
                "win" in os -> "windows"
                else -> "linux"
            }
        }
    }

    /** The newer release, or null if this build is current — or unreachable. */
    fun check(current: String = AppVersion.value): AvailableUpdate? = runCatching {
        val body = open("$MANIFEST?t=${System.currentTimeMillis()}").bufferedReader().use { it.readText() }
        val info = json.decodeFromString<Map<String, ReleaseInfo>>(body)[platform]
            ?: return@runCatching null
        if (info.file.isBlank() || !isNewer(info.version, current)) return@runCatching null
        AvailableUpdate(info, BASE + "files/" + info.file)
    }.getOrNull()

    /** Dotted-numeric comparison: "1.0.10" > "1.0.9". Anything unparseable loses. */
    fun isNewer(candidate: String, current: String): Boolean {
        val a = numbers(candidate)
        val b = numbers(current)
        if (a.isEmpty()) return false
        if (b.isEmpty()) return true
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun numbers(v: String): List<Int> = v.trim().split('.').mapNotNull { it.toIntOrNull() }

    /**
     * Downloads the installer into [dirPath] and returns its path. Verifies the MD5
     * the manifest promised, so a truncated download is never kept.
     */
    fun download(update: AvailableUpdate, dirPath: String, onProgress: (Float) -> Unit): String {
        val target = File(dirPath)
        val expected = update.info.md5.lowercase()
        val out = File(target, update.info.file)
        if (out.parentFile?.canonicalFile != File(target, ".").canonicalFile) {
            error("the update names a file outside the download folder")
        }
        // A previous download already verified: reuse it.
        if (out.isFile && (expected.isBlank() || md5(out) == expected)) {
            return out.absolutePath
        }

        target.mkdirs()
        val tmp = File(target, update.info.file + ".part")

        var done = 0L
        open(update.url).use { input ->
            tmp.outputStream().use { sink ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    done += n
                    if (update.info.bytes > 0) onProgress((done.toFloat() / update.info.bytes).coerceIn(0f, 1f))
                }
            }
        }

        if (expected.isNotBlank() && md5(tmp) != expected) {
            tmp.delete()
            error("the download did not arrive intact")
        }
        if (out.isFile) out.delete()
        if (!tmp.renameTo(out)) error("could not save the download")
        onProgress(1f)
        return out.absolutePath
    }

    private fun open(url: String): InputStream {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Bridge-Client/${AppVersion.value}")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            useCaches = false
        }
        if (conn.responseCode !in 200..299) error("server said ${conn.responseCode}")
        return conn.inputStream
    }

    private fun md5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

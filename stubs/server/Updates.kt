/*
 * The update server's replacement (/bridge): latest.json made from the release files in a folder
 * (stubs/releases), named bridge-<version>-<platform>.<ext>, with their md5 and size computed from
 * the files; /bridge/files/<file> serves them.
 */
package stubs.server

import ca.ls3.softphone.core.ReleaseInfo
import ca.ls3.softphone.core.UpdateCheck
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class Updates(private val folder: File) {
    private val name = Regex("bridge-([0-9.]+)-([a-z]+)\\..+")

    fun handle(r: Request): Reply? {
        if (!r.path.startsWith("/bridge/")) return null
        val files = folder.listFiles().orEmpty().filter { it.isFile && name.matches(it.name) }
        if (r.path == "/bridge/latest.json") {
            val latest = files.groupBy { name.matchEntire(it.name)!!.groupValues[2] }.mapValues { (_, list) ->
                val f = list.reduce { a, b -> if (UpdateCheck.isNewer(version(b), version(a))) b else a }
                val md5 = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                ReleaseInfo(version(f), f.name, md5, f.length(), "Release ${version(f)}")
            }
            return ok(MapSerializer(String.serializer(), ReleaseInfo.serializer()), latest)
        }
        val file = files.firstOrNull { r.path == "/bridge/files/${it.name}" } ?: throw HttpError(404, "No such file")
        return Reply(200, file.readBytes(), "application/octet-stream")
    }

    private fun version(f: File) = name.matchEntire(f.name)!!.groupValues[1]
}

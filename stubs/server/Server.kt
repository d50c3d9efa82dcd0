/*
 * Replacement server for the HTTP APIs that the softphone core's clients call, which can't be had
 * here: the chat server (Chat.kt) and the softphone API (SoftphoneApi.kt), with state in memory, seeded from stubs/seed.json. It answers
 * with the core's own @Serializable classes, so the wire format is the one the clients read.
 *
 * Usage: stubs.server.ServerKt [http-port (8080)] [--https 8443] [--wss 9443] [--seed stubs/seed.json]
 * HTTPS is served on 443 too (the update address has no port), with the key that
 * stubs/server/make-key.sh makes (target/stubs/tls.p12, or -Dstubs.keystore).
 * A system property stubs.pollSeconds shortens the chat long-poll (25 s by default).
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class Request(val method: String, val path: String, val query: Map<String, String>, val body: String, val token: String?)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json") {
    constructor(status: Int, text: String) : this(status, text.toByteArray())
}

/** Answered as `{"error": message}` with [status]. */
class HttpError(val status: Int, message: String) : Exception(message)

fun <T> ok(serializer: KSerializer<T>, value: T) = Reply(200, json.encodeToString(serializer, value))

fun <T> Request.bodyAs(serializer: KSerializer<T>): T =
    runCatching { json.decodeFromString(serializer, body) }.getOrElse { throw HttpError(400, "The request body is not valid") }

class StubServer(val seed: Seed, pollSeconds: Long = 25, releases: File = File("stubs/releases")) {
    val chat = Chat(seed, pollSeconds)
    val softphone = SoftphoneApi(seed, chat)
    val portal = Portal(seed)
    val updates = Updates(releases)
    val vpn = Vpn(chat)

    fun route(r: Request): Reply = chat.handle(r) ?: softphone.handle(r) ?: portal.handle(r) ?: updates.handle(r)
        ?: vpn.handle(r) ?: throw HttpError(404, "Not found")

    /** Serves [route] over HTTP on 127.0.0.1:[port] (0 for a free port). */
    fun startHttp(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).also { serve(it) }

    /** Serves [route] over HTTPS on 127.0.0.1:[port] (0 for a free port). */
    fun startHttps(port: Int): HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).also {
            it.httpsConfigurator = HttpsConfigurator(tls())
            serve(it)
        }

    fun serve(server: HttpServer) {
        server.createContext("/") { ex -> exchange(ex) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.start()
    }

    private fun exchange(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            route(Request(ex.requestMethod, uri.rawPath, query, ex.requestBody.readBytes().decodeToString(), token))
        } catch (e: HttpError) {
            Reply(e.status, buildJsonObject { put("error", JsonPrimitive(e.message)) }.toString())
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", JsonPrimitive(e.toString())) }.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}

/** The TLS context of the self-signed key that make-key.sh made. */
fun tls(): SSLContext {
    val password = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("stubs.keystore", "target/stubs/tls.p12")).inputStream().use { load(it, password) }
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
}

fun main(args: Array<String>) {
    val seedFile = args.indexOf("--seed").takeIf { it >= 0 }?.let { args[it + 1] } ?: "stubs/seed.json"
    val port = args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 8080
    val server = StubServer(json.decodeFromString(Seed.serializer(), File(seedFile).readText()),
        System.getProperty("stubs.pollSeconds")?.toLong() ?: 25)
    server.startHttp(port)
    println("stub server: http://127.0.0.1:$port")
    val https = args.indexOf("--https").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8443
    for (p in listOf(https, 443)) runCatching { server.startHttps(p) }
        .onSuccess { println("stub server: https://127.0.0.1:$p") }
        .onFailure { println("stub server: no HTTPS on $p (${it.message})") }
    val wss = WssFarEnd(args.indexOf("--wss").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 9443).start()
    println("stub server: WssRelay far end on wss://localhost:${wss.port}")
    Thread.currentThread().join()
}

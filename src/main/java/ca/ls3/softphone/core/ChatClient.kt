package ca.ls3.softphone.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.random.Random

/**
 * ChatClient - one signed-in team-messaging session for a single company.
 *
 * Several of these may run at once; the listener carries the company label so a caller can
 * tell them apart.
 *
 * Threading: every network call runs on a fixed pool, the long-poll on its own single thread,
 * and every listener callback is invoked from those threads - so a UI caller must marshal onto
 * the main thread itself.
 */
class ChatClient(
    val companyLabel: String,
    private val baseUrl: String,
    private val transport: ChatTransport,
    private val sessions: ChatSessionStore,
    private val now: () -> Long,
    private val listener: ChatListener,
) {

    /** Push-shaped callbacks; all fire off the client's worker threads. */
    interface ChatListener {
        /**
         * replacesAll is true for a full refresh and false for changes from the stream or single
         * updates.
         */
        fun onConversations(company: String, conversations: List<Conversation>, replacesAll: Boolean)
        /**
         * replacesAll is true only when the latest page was loaded.
         */
        fun onMessages(company: String, conversationId: String, messages: List<ChatMessage>, replacesAll: Boolean)
        fun onDirectory(company: String, people: List<ChatPerson>)
        fun onPresence(company: String, people: List<ChatPerson>)

        /** "connected" is reported on sign-in and whenever the poll loop gets an answer. */
        fun onChatStatus(company: String, connected: Boolean, detail: String?)
    }

    /**
     * Unknown keys in server replies are ignored instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** The long-poll gets a thread of its own. */
    private val pollThread = newSingleThreadContext("chat-poll-$companyLabel")

    /** Worker threads for every other request. */
    private val workThreads = newFixedThreadPoolContext(3, "chat-$companyLabel")

    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    private val poll = CoroutineScope(SupervisorJob() + pollThread + BackgroundFailure.handler("ChatClient.poll"))
    private val work = CoroutineScope(SupervisorJob() + workThreads + BackgroundFailure.handler("ChatClient.work"))

    private var pollJob: Job? = null

    var identity: ChatIdentity? = null
        private set
    private var cursor: Long = 0L

    /** Messages accepted for sending but not yet acknowledged by the server, oldest first. */
    private val outbox = mutableListOf<ChatMessage>()
    /**
     * Guards every outbox access.
     */
    private val outboxLock = Mutex()

    /** Sign in and start riding the event stream. Failure is reported, not thrown; it retries. */
    // Simple backoff: each attempt doubles the wait, capped at a couple of minutes.
    fun signIn(extension: String, password: String) {
        // Cancelling the previous loop keeps two sign-in loops from racing to set identity.
        signInJob?.cancel()
        signInJob = work.launch {
            var attempt = 0
            // The loop ends when becomeSignedIn has set identity, when an attempt succeeds, or
            // when the job is cancelled.
            while (isActive && identity == null) {
                if (attemptSignIn(extension, password)) break
                // After the increment the waits run 10s, 20s, 40s, 80s, and stay at 80s from the
                // fourth failure on.
                attempt++
                val waitMs = (5_000L shl minOf(attempt, 4)).coerceAtMost(120_000L)
                kotlinx.coroutines.delay(waitMs)
            }
        }
    }

    private suspend fun attemptSignIn(extension: String, password: String): Boolean {
        // A kept token is tried before the password.
        val kept = runCatching { sessions.loadToken(companyLabel) }.getOrDefault("")
        // If resume fails, the password sign-in below is tried in the same attempt.
        if (kept.isNotBlank() && resume(kept, extension)) return true

        val fresh = runCatching {
            val body = buildJson("extension" to extension, "password" to password)
            val raw = transport.request("POST", "$baseUrl/auth", body, null, TIMEOUT)
            json.decodeFromString<ChatAuthResult>(raw)
        }.getOrElse { error ->
            // Report why sign-in failed; the caller's loop retries.
            val status = (error as? ChatHttpError)?.status
            // Errors that are not HTTP errors have no status and get the generic message.
            val detail = when (status) {
                401 -> "Chat could not sign in — check the extension's password"
                429 -> "Chat is busy — trying again shortly"
                else -> "Chat is not reachable"
            }
            listener.onChatStatus(companyLabel, false, detail)
            return false
        }

        // The token is kept before signing in, so a later attempt or restart can resume it without
        // the password.
        sessions.saveToken(companyLabel, fresh.token)
        // A blank display name falls back to the extension.
        val name = fresh.displayName.ifBlank { extension }
        becomeSignedIn(ChatIdentity(companyLabel, fresh.companyId, fresh.extension, name, fresh.token))
        return true
    }

    /** Try a kept token. Returns true only when it is still good, so the caller can stop retrying. */
    private suspend fun resume(token: String, extension: String): Boolean {
        return try {
            val raw = transport.request("GET", "$baseUrl/session", null, token, TIMEOUT)
            val resumed = json.decodeFromString<ChatAuthResult>(raw)
            // A token that belongs to another extension is dropped, and false sends the caller on
            // to the password.
            if (resumed.extension.isNotBlank() && resumed.extension != extension) {
                sessions.forgetToken(companyLabel)
                false
            } else {
                // A blank extension in the reply is taken to mean the one being signed in.
                val ext = resumed.extension.ifBlank { extension }
                val name = resumed.displayName.ifBlank { extension }
                becomeSignedIn(ChatIdentity(companyLabel, resumed.companyId, ext, name, token))
                true
            }
        } catch (cause: Throwable) {
            // A rejected token is dropped so the next attempt re-auths with the password;
            // anything else (server down) keeps it and retries.
            if ((cause as? ChatHttpError)?.status == 401) sessions.forgetToken(companyLabel)
            false
        }
    }
    private var signInJob: Job? = null

    /**
     * identity must be set first, because the refreshes and the poll loop read its token and
     * quietly do nothing while it is null.
     */
    private suspend fun becomeSignedIn(id: ChatIdentity) {
        identity = id
        listener.onChatStatus(companyLabel, true, null)
        refreshConversations()
        refreshDirectory()
        startPolling()
    }

    fun signOut() {
        signInJob?.cancel()
        signInJob = null
        pollJob?.cancel()
        pollJob = null
        identity = null
        // The next sign-in polls from the start of the stream.
        cursor = 0L
        // The clear waits its turn at the lock, so it never lands inside a flush on a worker.
        work.launch { outboxLock.withLock { outbox.clear() } }
        runCatching { sessions.forgetToken(companyLabel) }
    }

    /** Called on foreground: restart the poll and catch up. */
    fun wake() {
        if (identity == null) return
        startPolling()
        refreshConversations()
        work.launch { flushOutbox() }
    }

    fun close(forget: Boolean = false) {
        signInJob?.cancel()
        signInJob = null
        pollJob?.cancel()
        pollJob = null
        if (forget) {
            runCatching { sessions.forgetToken(companyLabel) }
        }
        // The scopes are cancelled before their dispatchers are closed below. After this the
        // client cannot launch work again.
        poll.cancel()
        work.cancel()
        // Release the dispatcher threads off the calling thread.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching { pollThread.close() }
            runCatching { workThreads.close() }
        }
    }

    private fun startPolling() {
        // Cancelling first keeps at most one poll loop alive, which is what lets wake() call this
        // freely.
        pollJob?.cancel()
        pollJob = poll.launch {
            var backoff = 1_000L
            while (isActive) {
                // The loop stops once identity is cleared.
                val token = identity?.token ?: break
                val step = runCatching {
                    val raw = transport.request(
                        "GET", "$baseUrl/events?cursor=$cursor", null, token,
                        POLL_TIMEOUT
                    )
                    apply(json.decodeFromString<ChatEvents>(raw))
                }
                // Any throw from apply, including a decode failure, counts as a failed poll. Every
                // successful poll reports "connected" again.
                if (step.isSuccess) {
                    backoff = 1_000L
                    listener.onChatStatus(companyLabel, true, null)
                } else {
                    // Back off 1s, 2s, 4s... up to 30s; report offline once the wait reaches 8s.
                    if (backoff >= 8_000L) listener.onChatStatus(companyLabel, false, "Chat is offline")
                    // If the job was cancelled mid-request, runCatching swallowed it, and this
                    // delay throws and ends the loop.
                    delay(backoff)
                    // From the fourth consecutive failure on (wait of 8s or more) every failure
                    // reports offline. The wait then holds at 30s.
                    backoff = (backoff * 2).coerceAtMost(30_000L)
                }
            }
        }
    }

    private suspend fun apply(events: ChatEvents) {
        // The cursor only moves forward, and it moves before a reload so the next poll starts
        // after this batch.
        if (events.cursor > cursor) cursor = events.cursor

        if (events.reload) {
            // A reload asks for fresh lists instead of applying the events.
            refreshConversations()
            refreshDirectory()
            // A reload skips this batch's events and the outbox flush.
            return
        }
        if (events.conversations.isNotEmpty()) {
            listener.onConversations(companyLabel, events.conversations, false)
        }
        if (events.presence.isNotEmpty()) {
            listener.onPresence(companyLabel, events.presence)
        }
        events.messages.groupBy { it.conversationId }.forEach { (conversation, messages) ->
            // Our own sends that came back over the stream no longer need sending from the outbox.
            messages.forEach { dropSentEcho(it) }
            listener.onMessages(companyLabel, conversation, messages, false)
        }
        // Each applied batch gives queued messages another try.
        flushOutbox()
    }

    private suspend fun dropSentEcho(arrived: ChatMessage) {
        // A message without a client id cannot be one of our queued sends.
        if (arrived.clientId.isBlank()) return
        outboxLock.withLock {
            val at = outbox.indexOfFirst { it.clientId == arrived.clientId }
            if (at >= 0) outbox.removeAt(at)
        }
    }

    // --- Reads ----------------------------------------------------------------------------

    fun refreshConversations() {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                val raw = transport.request("GET", "$baseUrl/conversations", null, token, TIMEOUT)
                json.decodeFromString<List<Conversation>>(raw)
            }.onSuccess { listener.onConversations(companyLabel, it, true) }
        }
    }

    fun refreshDirectory() {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                val raw = transport.request("GET", "$baseUrl/directory", null, token, TIMEOUT)
                json.decodeFromString<List<ChatPerson>>(raw)
            }.onSuccess { listener.onDirectory(companyLabel, it) }
        }
    }

    // --- Calls ----------------------------------------------------------------------------

    /** Today's calls, for the in-conversation call screen. */
    fun today(onAnswer: (DayCalls) -> Unit) {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                val raw = transport.request("GET", "$baseUrl/today", null, token, TIMEOUT)
                json.decodeFromString<DayCalls>(raw)
            }.onSuccess(onAnswer)
        }
    }

    // --- Messages -------------------------------------------------------------------------

    fun loadMessages(conversationId: String, before: String = "") {
        // With no "before" this loads the latest page and replaces the list. With one, it loads an
        // older page to merge.
        work.launch {
            val token = identity?.token ?: return@launch
            val q = "$baseUrl/messages?conversation=${encode(conversationId)}" +
                (if (before.isBlank()) "" else "&before=${encode(before)}")
            runCatching {
                json.decodeFromString<List<ChatMessage>>(
                    transport.request("GET", q, null, token, TIMEOUT)
                )
            }.onSuccess { listener.onMessages(companyLabel, conversationId, it, before.isBlank()) }
        }
    }

    /** Send. Shows immediately as "sending" and goes out through the outbox. */
    fun send(conversationId: String, body: String) {
        val text = body.trim()
        if (text.isEmpty()) return
        // When not signed in, nothing is shown and nothing is queued.
        val me = identity ?: return
        val pending = ChatMessage(
            "",
            conversationId,
            me.extension,
            me.displayName,
            text,
            now(),
            newClientId(),
            MessageState.SENDING,
        )
        // The pending copy is shown with an empty id, to be replaced by the server's copy once it
        // is stored.
        listener.onMessages(companyLabel, conversationId, listOf(pending), false)
        work.launch {
            outboxLock.withLock { outbox.add(pending) }
            flushOutbox()
        }
    }

    /** Retry a failed message. It keeps its client id. */
    fun retry(message: ChatMessage) {
        // Without a client id the message could not be matched to its outbox entry or its echo.
        if (message.clientId.isBlank()) return
        listener.onMessages(companyLabel, message.conversationId, listOf(message.copy(state = MessageState.SENDING)), false)
        work.launch {
            outboxLock.withLock {
                val at = outbox.indexOfFirst { it.clientId == message.clientId }
                // An entry still queued is reset in place and keeps its position. Otherwise the
                // message rejoins at the end.
                if (at >= 0) outbox[at] = outbox[at].copy(state = MessageState.SENDING) else outbox.add(message.copy(state = MessageState.SENDING))
            }
            flushOutbox()
        }
    }

    /** Edit a message we sent; a failure is reported through onDone, not retried. */
    fun edit(messageId: String, body: String, onDone: (String?) -> Unit = {}) {
        work.launch {
            val informed = editNow(messageId, body)
            // Not signed in, a blank body and a failed request all give the same message.
            onDone(if (informed != null) null else "The message could not be edited.")
        }
    }

    fun react(messageId: String, emoji: String, onDone: (String?) -> Unit = {}) {
        work.launch {
            val informed = reactNow(messageId, emoji)
            onDone(if (informed != null) null else "That reaction did not go through.")
        }
    }

    private suspend fun reactNow(messageId: String, emoji: String): ChatMessage? {
        val token = identity?.token ?: return null
        // An empty emoji is reported as a failure without a request.
        if (emoji.isEmpty()) return null
        val updated = runCatching {
            val body = buildJson("message" to messageId, "emoji" to emoji)
            val raw = transport.request("POST", "$baseUrl/messages/react", body, token, TIMEOUT)
            json.decodeFromString<ChatMessage>(raw)
        }.getOrNull() ?: return null
        listener.onMessages(companyLabel, updated.conversationId, listOf(updated), false)
        return updated
    }

    private suspend fun editNow(messageId: String, body: String): ChatMessage? {
        val token = identity?.token ?: return null
        val text = body.trim()
        if (text.isEmpty()) return null
        val updated = runCatching {
            val payload = buildJson("message" to messageId, "body" to text)
            val raw = transport.request("POST", "$baseUrl/messages/edit", payload, token, TIMEOUT)
            json.decodeFromString<ChatMessage>(raw)
        }.getOrNull() ?: return null
        listener.onMessages(companyLabel, updated.conversationId, listOf(updated), false)
        return updated
    }

    private suspend fun flushOutbox() {
        // The lock is held across every network request in the loop, so send, retry, echo removal
        // and pending() wait until the flush finishes. Two flushes never post the same entry at
        // once.
        val token = identity?.token ?: return
        outboxLock.withLock {
            while (true) {
                // Failed entries are skipped, so a failure stays put until retry() marks it
                // "sending" again, while later messages still go out on the next flush.
                val next = outbox.firstOrNull { it.state != MessageState.FAILED } ?: return
                val sent = runCatching {
                    val body = buildJson(
                        "conversation" to next.conversationId,
                        "body" to next.body,
                        "client_id" to next.clientId,
                    )
                    val raw = transport.request("POST", "$baseUrl/messages", body, token, TIMEOUT)
                    json.decodeFromString<ChatMessage>(raw)
                }
                sent.onSuccess { stored ->
                    outbox.removeAll { it.clientId == next.clientId }
                    // The server's message confirms it: drop the pending copy by client id.
                    listener.onMessages(companyLabel, stored.conversationId, listOf(stored), false)
                }.onFailure {
                    val at = outbox.indexOfFirst { it.clientId == next.clientId }
                    // This replaces the entry with a failed copy of the one that was posted.
                    if (at >= 0) outbox[at] = next.copy(state = MessageState.FAILED)
                    listener.onMessages(companyLabel, next.conversationId, listOf(next.copy(state = MessageState.FAILED)), false)
                    // This leaves both the lock and the flush. The failed entry is then skipped by
                    // later flushes.
                    return // stop at the first failure
                }
            }
        }
    }

    /** Messages of one conversation still waiting in the outbox. */
    suspend fun pending(conversationId: String): List<ChatMessage> =
        outboxLock.withLock { outbox.filter { it.conversationId == conversationId } }

    // --- Conversations --------------------------------------------------------------------

    /** Open - and if needed create - a one-to-one; reports the id so the caller can open its tab. */
    fun openDirect(extension: String, onOpened: (String) -> Unit) {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                val body = buildJson("kind" to "direct", "member" to extension)
                val raw = transport.request("POST", "$baseUrl/conversations", body, token, TIMEOUT)
                json.decodeFromString<Conversation>(raw)
            }.onSuccess { listener.onConversations(companyLabel, listOf(it), false); onOpened(it.id) }
        }
    }

    fun createGroup(title: String, members: List<String>, onOpened: (String) -> Unit) {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                val body = buildJsonWithList(mapOf("kind" to "group", "title" to title), "members" to members)
                json.decodeFromString<Conversation>(
                    transport.request("POST", "$baseUrl/conversations", body, token, TIMEOUT)
                )
            }.onSuccess { listener.onConversations(companyLabel, listOf(it), false); onOpened(it.id) }
        }
    }

    fun addMembers(conversationId: String, members: List<String>) {
        post("/conversations/members", buildJsonWithList(mapOf("conversation" to conversationId), "members" to members))
    }

    fun removeMember(conversationId: String, extension: String) {
        post("/conversations/remove", buildJson("conversation" to conversationId, "member" to extension))
    }

    fun renameGroup(conversationId: String, title: String) {
        post("/conversations/rename", buildJson("conversation" to conversationId, "title" to title))
    }

    fun leaveGroup(conversationId: String) {
        post("/conversations/leave", buildJson("conversation" to conversationId))
    }

    fun setPinned(conversationId: String, pinned: Boolean) {
        post("/conversations/pin", buildJson("conversation" to conversationId, "pinned" to pinned))
    }

    fun setMuted(conversationId: String, muted: Boolean) {
        post("/conversations/mute", buildJson("conversation" to conversationId, "muted" to muted))
    }

    fun markRead(conversationId: String, throughMessageId: String) {
        // With no message id there is nothing to mark, so no request is sent.
        if (throughMessageId.isBlank()) return
        post("/read", buildJson("conversation" to conversationId, "message" to throughMessageId))
    }

    fun setGuestsAllowed(conversationId: String, allowed: Boolean) {
        post("/conversations/guests", buildJson("conversation" to conversationId, "allowed" to allowed))
    }

    /** Join a chat group by its number; onAnswer gets the result or a reason for the UI. */
    fun join(code: String, onAnswer: (JoinResult?, String?) -> Unit) {
        work.launch {
            // Unlike the other requests, this one still answers the caller when not signed in.
            val token = identity?.token ?: return@launch onAnswer(null, "Not signed in to this company yet")
            runCatching {
                val raw = transport.request(
                    "POST", "$baseUrl/join", buildJson("code" to code), token, TIMEOUT
                )
                json.decodeFromString<JoinResult>(raw)
            }.onSuccess {
                onAnswer(it, null)
                // The list is refreshed so the joined conversation appears.
                refreshConversations()
            }.onFailure { onAnswer(null, humanError(it)) }
        }
    }

    fun joinRequests(conversationId: String, onAnswer: (List<JoinRequest>) -> Unit) {
        work.launch {
            val token = identity?.token ?: return@launch
            val requests = runCatching {
                val raw = transport.request(
                    "GET", "$baseUrl/requests?conversation=${encode(conversationId)}",
                    null, token, TIMEOUT
                )
                json.decodeFromString<List<JoinRequest>>(raw)
            }.getOrElse { emptyList() }
            onAnswer(requests)
        }
    }

    fun decideJoin(requestId: String, approve: Boolean) {
        post("/requests/decide", buildJson("request" to requestId, "approve" to approve))
    }

    private fun humanError(error: Throwable): String = when ((error as? ChatHttpError)?.status) {
        404 -> "No group has that number, or it is not accepting people."
        400 -> "That does not look like a group number."
        403 -> "This extension cannot join groups yet."
        else -> "Could not reach the server. Try again."
    }

    /**
     * A failure here is not reported anywhere. A success refreshes the whole conversation list.
     */
    private fun post(path: String, payload: String) {
        work.launch {
            val token = identity?.token ?: return@launch
            runCatching {
                transport.request("POST", baseUrl + path, payload, token, TIMEOUT)
            }.onSuccess { refreshConversations() }
        }
    }

    // --- Plumbing -------------------------------------------------------------------------

    private fun newClientId(): String {
        // Monotonic enough for a retry key; collisions would need two devices on one extension
        // sending at the identical millisecond with the identical random - not something to design for.
        return "${now().toString(36)}-${Random.nextLong(0, 1L shl 42).toString(36)}"
    }

    /**
     * Booleans, Ints and Longs stay JSON booleans and numbers. Anything else, Doubles included, is
     * sent as a string. A repeated key keeps its last value.
     */
    private fun buildJson(vararg fields: Pair<String, Any>): String =
        json.encodeToString(
            kotlinx.serialization.json.JsonObject(fields.associate { (k, v) ->
                k to when (v) {
                    is Boolean -> JsonPrimitive(v)
                    is Int, is Long -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                }
            })
        )

    /**
     * Scalars are always sent as strings. The list goes last, after them.
     */
    private fun buildJsonWithList(scalars: Map<String, String>, list: Pair<String, List<String>>): String {
        val obj = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        scalars.forEach { (k, v) -> obj[k] = JsonPrimitive(v) }
        obj[list.first] = kotlinx.serialization.json.JsonArray(list.second.map { JsonPrimitive(it) })
        return json.encodeToString(kotlinx.serialization.json.JsonObject(obj))
    }

    // Percent-encodes every byte outside the unreserved URL characters.
    private fun encode(value: String): String {
        val safe = StringBuilder()
        // This works on UTF-8 bytes. For example, "é" becomes "%C3%A9" and a space becomes "%20".
        for (b in value.encodeToByteArray()) {
            // Non-ASCII bytes turn negative here and map to a character outside the set, so they
            // always reach the percent branch.
            val c = b.toInt().toChar()
            if (c in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~") {
                safe.append(c)
            } else {
                // The mask undoes the sign of bytes of 0x80 and above before the two hex digits
                // are taken.
                val v = b.toInt() and 0xFF
                safe.append('%').append(HEX[v shr 4]).append(HEX[v and 0xF])
            }
        }
        return safe.toString()
    }

    private companion object {
        const val TIMEOUT = 15_000
        /**
         * This is longer than TIMEOUT because the events request is the long-poll.
         */
        const val POLL_TIMEOUT = 35_000
        val HEX = "0123456789ABCDEF".toCharArray()
    }
}

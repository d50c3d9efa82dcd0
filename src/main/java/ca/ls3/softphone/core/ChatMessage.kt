/*
 * Describes one serializable chat message with its sender, timing, state and reactions, and
 * answers whether it was edited or sent by a given extension.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderExtension: String,
    val senderName: String = "",
    val body: String,
    val sentAt: Long,
    val clientId: String = "",
    val state: String = MessageState.SENT,
    val system: Boolean = false,
    val editedAt: Long = 0,
    val reactions: List<ChatReaction> = emptyList(),
) {
    /**
     * Zero, the default, means never edited.
     */
    val wasEdited get() = editedAt > 0
    fun isMine(me: String) = senderExtension == me
}

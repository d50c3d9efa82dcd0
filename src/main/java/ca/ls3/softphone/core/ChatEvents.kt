/*
 * Carries one serializable batch of chat updates, with a cursor and a reload flag.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as zero, empty or false.
 */
@Serializable
data class ChatEvents(
    val cursor: Long = 0,
    val messages: List<ChatMessage> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val presence: List<ChatPerson> = emptyList(),
    val reload: Boolean = false,
)

package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** A person you can chat with. */
@Serializable
data class ChatPerson(
    val extension: String,
    val displayName: String,
    val department: String = "",
    val presence: String = "offline",
) {
    /** Initials for the avatar, taken from the display name, or the extension when the name is blank. */
    fun initials(): String = initialsOf(displayName.ifBlank { extension })
}

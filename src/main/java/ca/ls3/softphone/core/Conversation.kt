package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** One chat thread as the picker shows it. Group chats have [kind] `group`. */
@Serializable
data class Conversation(
    val id: String,
    val code: String = "",
    val kind: String, // "group" for group chats
    val title: String = "",
    val members: List<String> = emptyList(),
    val memberNames: List<String> = emptyList(),
    val otherExtension: String = "", // non-group: the peer
    val otherName: String = "",
    val lastBody: String = "",
    val lastSenderExtension: String = "",
    val lastAt: Long = 0,
    val unread: Int = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val admins: List<String> = emptyList(), // group admins
    val ownerCompany: String = "",          // non-blank ⇒ a shared group
    val guestsAllowed: Boolean = false,
    val pendingRequests: Int = 0,
) {
    val isGroup get() = kind == "group"
    /** A shared group, owned by [ownerCompany]. */
    val isShared get() = ownerCompany.isNotBlank()
    /**
     * Looks up by position, so members and memberNames must be parallel lists. A non-member (index
     * -1), a missing entry or a blank name all fall back to the extension itself.
     */
    fun nameOf(extension: String): String =
        members.indexOf(extension).let { (memberNames.getOrNull(it) ?: "").ifBlank { extension } }
    /**
     * An untitled group shows "Group". A peer with a blank name shows its extension.
     */
    fun displayName(): String =
        if (kind == "group") title.ifBlank { "Group" } else otherName.ifBlank { otherExtension }
}

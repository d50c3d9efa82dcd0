package ca.ls3.softphone.core

/** Who is signed in to one company's chat, with the token its requests carry. */
data class ChatIdentity(
    val companyLabel: String,
    val companyId: Int,
    val extension: String,
    val displayName: String,
    val token: String,
)

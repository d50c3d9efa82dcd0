package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** One caller on the board: a number with its call counts, last call and reasons. */
@Serializable
data class BoardCaller(
    val number: String = "",
    val name: String = "",
    val calls: Int = 0,
    val reached: Int = 0,
    val missed: Int = 0,
    val last: String = "",
    val reasons: List<CallerReason> = emptyList(),
)

package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Rapport d'appelants — mode board (`callers`) **ou** détail d'un
 * numéro (`number` et `calls` renseignés).
 */
@Serializable
data class CallersReport(
    val range: String = "week",
    val callers: List<BoardCaller> = emptyList(),
    val number: String? = null,
    val calls: List<CallerCall>? = null,
)

package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * A company together with its named lists; every field is optional and
 * falls back to its default when missing from the payload.
 */
@Serializable
data class ListsAnswer(
    val company: TaskCompany? = null,
    val lists: List<NamedList> = emptyList(),
    /** Counts for the built-in lists. */
    val mine: Int = 0,
    val given: Int = 0,
    val api: Int? = null,
    val today: String? = null,
)

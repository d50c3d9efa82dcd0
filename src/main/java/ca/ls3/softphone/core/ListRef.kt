package ca.ls3.softphone.core

/**
 * A reference to one of the task lists: either a built-in list or a
 * company-specific [NamedList].
 */
sealed interface ListRef {
    /** Built-in list for today. */
    data object Today : ListRef

    /** Built-in list of the user's own tasks. */
    data object Mine : ListRef

    /** Built-in list of tasks the user has given. */
    data object Given : ListRef

    /**
     * A company-specific list: [account] identifies the company and [id]
     * the list within it.
     */
    data class List(val account: String, val id: Int) : ListRef
}

package ca.ls3.softphone.core

/** A task row: the task plus the account label and the server it came from.
 *  `key` combines `server` and the task id. */
data class TaskRow(val account: String, val server: String, val task: PhoneTask) {
    /**
     * Computed on every read; server "s1" with task id 42 gives "s1#42".
     */
    val key: String get() = "$server#${task.id}"
}

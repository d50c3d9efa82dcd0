package ca.ls3.softphone.core

/**
 * The task board state.
 *
 * `tasks` are my rows. `open` is the list on screen, `listTasks` that list's
 * rows — showing a list replaces them, never stacks.
 *
 * `busy` is the keys with pending writes: a read that lands mid-write keeps
 * those rows the way the user left them, not the way the server reports them.
 * `generation` counts reads, so a result from an older read can be dropped.
 */
data class TaskBoard(
    val tasks: List<TaskRow> = emptyList(),
    val listTasks: List<TaskRow> = emptyList(),
    val open: ListRef.List? = null,
    val busy: Set<String> = emptySet(),
    val generation: Int = 0,
) {
    /** Every distinct copy of `key` on the board, mine and on the open list. */
    fun copiesOf(key: String): List<TaskRow> = (tasks + listTasks).filter { it.key == key }.distinct()

    /** A fetch is about to start; older reads are outdated from here on. */
    fun reading(): TaskBoard = copy(generation = generation + 1)

    /** A view is about to replace the list area. `listTasks` empties and `open`
     *  flips in the same step, and older reads are outdated. */
    fun showing(list: ListRef.List?): TaskBoard =
        copy(listTasks = emptyList(), open = list, generation = generation + 1)

    /** A fetch landed at `asked`. Keep mid-write rows as the user left them.
     *  Null means a fresher read has been asked since — drop this result.
     *  Mine and in-list rows each land on their own. */
    fun landed(asked: Int, mine: List<TaskRow>, inList: List<TaskRow>): TaskBoard? {
        // finished also bumps generation, so any read asked before a write settled is dropped
        // here, even if it lands after the write.
        if (asked != generation) return null
        // Busy rows come from the local board and the rest from the read. The mine filter runs
        // after mergeTaskRows, so the merged result keeps no row that is not mine.
        return copy(
            tasks = mergeTaskRows(landedKeep(mine, tasks)).filter { it.task.mine },
            listTasks = landedKeep(inList, listTasks).sortedWith(taskOrder),
        )
    }

    /** A write started: apply `update` to every copy of `key` and mark it busy. */
    fun begin(key: String, update: (TaskRow) -> TaskRow?): TaskBoard =
        edited(key, update).copy(busy = busy + key)

    /** A write was refused — put the rows back exactly as they were. */
    fun refused(key: String, before: List<TaskRow>): TaskBoard =
        before.fold(edited(key) { null }) { acc, it -> acc.put(it) }

    /** A write settled, success or failure — the board may now show the truth. */
    fun finished(key: String): TaskBoard = copy(busy = busy - key, generation = generation + 1)

    /** Put one row back under whichever buckets it now belongs to, replacing
     *  any row with the same key there. */
    fun put(row: TaskRow): TaskBoard {
        // put only adds or replaces; a row that no longer belongs to a bucket is not removed from
        // it. refused depends on edited(key) { null } clearing every copy first.
        val mine = if (row.task.mine) mergeTaskRows(tasks.filterNot { it.key == row.key } + row) else tasks
        val list = if (belongsOpen(row)) {
            (listTasks.filterNot { it.key == row.key } + row).sortedWith(taskOrder)
        } else {
            listTasks
        }
        return copy(tasks = mine, listTasks = list)
    }

    /** Does this row belong to the open list's account and list? */
    private fun belongsOpen(row: TaskRow): Boolean =
        open != null &&
            open.account == row.account &&
            row.task.listId != null &&
            row.task.listId == open.id

    /** Apply `update` to every copy of `key`; null drops it. Each bucket is
     *  filtered again afterwards. */
    private fun edited(key: String, update: (TaskRow) -> TaskRow?): TaskBoard =
        copy(
            tasks = tasks.mapNotNull { if (it.key == key) update(it) else it }.filter { it.task.mine },
            listTasks = listTasks.mapNotNull { if (it.key == key) update(it) else it }.filter {
                // An update that moves a row off the open list drops it from listTasks here.
                open != null && it.task.listId != null && it.task.listId == open.id
            },
        )

    /** Server data loses to in-flight edits — and so does the server's removal:
     *  a busy row the server no longer reports is retained, not culled. */
    private fun landedKeep(read: List<TaskRow>, local: List<TaskRow>): List<TaskRow> =
        read.filterNot { it.key in busy } + local.filter { it.key in busy }
}

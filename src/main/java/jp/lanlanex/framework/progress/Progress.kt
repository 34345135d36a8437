package jp.lanlanex.framework.progress

/**
 * The progress of a long task, reported by the task and shown (or kept) by the implementation.
 *
 * A task is begun with [startTask] (or [startQuietTask], which shows nothing) and ended with
 * [endTask] ([endQuietTask]). When a cancelable task has been cancelled, the report methods
 * throw [TaskCanceledException].
 */
interface Progress {
    /** Begins a task of [total] steps; [cancelable] lets the user cancel it. */
    fun startTask(total: Int, message: String, cancelable: Boolean)

    fun endTask()

    /** Begins a task of [total] steps that is not shown. */
    fun startQuietTask(total: Int)

    /**
     * Ends a task begun with startQuietTask.
     */
    fun endQuietTask()

    /** The number of steps done. */
    fun setValue(value: Int)

    fun setTotal(total: Int)

    /** Whether the amount of work is unknown. */
    fun setIndeterminate(indeterminate: Boolean)

    fun setCancelable(cancelable: Boolean)

    fun setMessage(message: String)

    /**
     * True once cancellation was asked, even when reports do not throw because the task is not
     * cancelable.
     */
    fun isCancelled(): Boolean

    /** True between the start and the end of a task. */
    fun isRunning(): Boolean
}

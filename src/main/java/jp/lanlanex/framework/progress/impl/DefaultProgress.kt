package jp.lanlanex.framework.progress.impl

import jp.lanlanex.framework.progress.Progress
import jp.lanlanex.framework.progress.TaskCanceledException

/**
 * A progress that shows nothing: it keeps the state of the current task (its [toString] tells
 * it) and can be cancelled with [cancel].
 */
open class DefaultProgress : Progress {
    private var total = 0
    private var done = 0
    private var text = ""
    private var indeterminate = false
    private var cancelable = false

    /**
     * cancel is called from a thread other than the task's, and the task must see the change at
     * its next report.
     */
    @Volatile
    private var cancelled = false

    @Volatile
    private var running = false

    override fun startTask(total: Int, message: String, cancelable: Boolean) {
        this.total = total
        this.done = 0
        this.text = message
        this.cancelable = cancelable
        // Starting a task clears an earlier cancel, so a cancel made before the start is lost.
        cancelled = false
        running = true
    }

    override fun endTask() {
        // The cancelled flag stays set until the next start.
        running = false
    }

    /**
     * A quiet task has no message and can never be cancelled.
     */
    override fun startQuietTask(total: Int) = startTask(total, "", false)

    override fun endQuietTask() = endTask()

    /** Records the steps done; throws [TaskCanceledException] once a cancelable task is cancelled. */
    override fun setValue(value: Int) {
        // A task that is not cancelable never throws here, even after cancel.
        if (cancelled && cancelable) throw TaskCanceledException()
        done = value
    }

    override fun setTotal(total: Int) {
        this.total = total
    }

    override fun setIndeterminate(indeterminate: Boolean) {
        this.indeterminate = indeterminate
    }

    override fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    override fun setMessage(message: String) {
        text = message
    }

    /** Asks the running task to stop; a cancelable task stops at its next report. */
    fun cancel() {
        cancelled = true
    }

    override fun isCancelled(): Boolean = cancelled

    override fun isRunning(): Boolean = running

    /**
     * Example: "DefaultProgress[3/10 'Loading' running]", or "?" in place of the counts when the
     * amount of work is unknown.
     */
    override fun toString(): String =
        "DefaultProgress[${if (indeterminate) "?" else "$done/$total"} '$text'${if (running) " running" else ""}${if (cancelled) " cancelled" else ""}]"
}

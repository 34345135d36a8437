package jp.lanlanex.framework.progress

/**
 * Helpers for reporting progress from nested steps.
 */
object ProgressUtil {
    /**
     * Lets Java callers reach the object as ProgressUtil.getInstance().
     */
    val instance get() = this

    /** Steps of the parent task that a [SubProgress] maps its work onto. */
    private const val SCALE = 10000

    /** A [SubProgress] over [progress]; a SubProgress is returned as it is, so nested calls share it. */
    @JvmStatic
    fun wrap(progress: Progress?): SubProgress = progress as? SubProgress ?: SubProgress(progress)

    /**
     * Reports work made of nested parts as one task of the parent progress (which may be null:
     * then nothing is shown). [begin] opens a part of some number of steps: the first one starts
     * the parent's task, a later one fills the steps that [startSubTask] set aside in the part
     * around it. [finish] closes the innermost part, [endSubTask] then counts its steps as done.
     * Every report checks for cancellation and throws [TaskCanceledException] when the parent
     * has been cancelled.
     */
    class SubProgress(private val parent: Progress?) : Progress {
        // A part covers the share from..to of the whole task (0 to 1) in total steps; pos is the
        // steps done, reserved the steps handed to the next nested part.
        private class Part(val from: Double, val to: Double, val total: Int) {
            var pos = 0
            var reserved = 0

            /** The share of the whole task done at [step] of this part. */
            fun at(step: Int): Double = if (total <= 0) to else from + (to - from) * step.coerceIn(0, total) / total
        }

        private val parts = ArrayList<Part>()

        fun begin(total: Int, message: String, cancelable: Boolean) {
            val outer = parts.lastOrNull()
            if (outer == null) {
                // The parent's task is always SCALE steps long, whatever total is asked. Example:
                // step 1 of 4 is 0.25, reported as 2500.
                parent?.startTask(SCALE, message, cancelable)
                parts.add(Part(0.0, 1.0, total))
            } else {
                // Example: outer total 4, pos 1, reserved 2 give a nested part covering 0.25 to
                // 0.75. With nothing reserved, the nested part has zero width and never moves the
                // bar.
                parts.add(Part(outer.at(outer.pos), outer.at(outer.pos + outer.reserved), total))
                // An empty message keeps the parent's current text.
                if (message.isNotEmpty()) parent?.setMessage(message)
            }
        }

        fun advance(steps: Int) {
            // With no part begun, advance does nothing.
            val part = parts.lastOrNull() ?: return
            // pos may pass total; at() clamps it to the part's range when reporting.
            part.pos += steps
            report(part)
        }

        fun setProgress(step: Int) {
            val part = parts.lastOrNull() ?: return
            part.pos = step
            report(part)
        }

        /** Sets aside the next [steps] of the current part for the part begun next. */
        fun startSubTask(steps: Int) {
            // A second reservation replaces the first rather than adding to it.
            parts.lastOrNull()?.reserved = steps
        }

        /** Counts the steps set aside by [startSubTask] as done. */
        fun endSubTask() {
            val part = parts.lastOrNull() ?: return
            // The next nested part then starts where the one before ended.
            part.pos += part.reserved
            part.reserved = 0
            report(part)
        }

        /** Completes the innermost part; completing the outermost one ends the parent's task. */
        fun finish() {
            // An extra finish with no part open is ignored.
            val part = parts.removeLastOrNull() ?: return
            part.pos = part.total
            report(part)
            // Only finishing the outermost part ends the parent's task.
            if (parts.isEmpty()) parent?.endTask()
        }

        private fun report(part: Part) {
            if (parent == null) return
            // Throws whenever the parent reports cancelled, whether or not its task was
            // cancelable.
            if (parent.isCancelled()) throw TaskCanceledException()
            // toInt truncates: a share of 1/3 becomes 3333.
            parent.setValue((part.at(part.pos) * SCALE).toInt())
        }

        // The Progress methods pass straight to the parent and leave the parts untouched.
        override fun startTask(total: Int, message: String, cancelable: Boolean) {
            parent?.startTask(total, message, cancelable)
        }

        override fun endTask() {
            parent?.endTask()
        }

        override fun startQuietTask(total: Int) {
            parent?.startQuietTask(total)
        }

        override fun endQuietTask() {
            parent?.endQuietTask()
        }

        // The value is in the parent's own steps, not the current part's.
        override fun setValue(value: Int) {
            parent?.setValue(value)
        }

        override fun setTotal(total: Int) {
            parent?.setTotal(total)
        }

        override fun setIndeterminate(indeterminate: Boolean) {
            parent?.setIndeterminate(indeterminate)
        }

        override fun setCancelable(cancelable: Boolean) {
            parent?.setCancelable(cancelable)
        }

        override fun setMessage(message: String) {
            parent?.setMessage(message)
        }

        // Without a parent, nothing is ever cancelled.
        override fun isCancelled(): Boolean = parent?.isCancelled() ?: false

        // Without a parent, a task counts as running while any part is open.
        override fun isRunning(): Boolean = parent?.isRunning() ?: parts.isNotEmpty()
    }
}

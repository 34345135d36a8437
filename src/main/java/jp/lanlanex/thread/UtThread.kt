package jp.lanlanex.thread

import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Runs work later on the Swing event thread: at once, after a delay, or coalesced under a key.
 */
object UtThread {
    val instance get() = this

    /** Pending coalesced tasks by key; only touched on the event thread or under its lock. */
    private val pending = HashMap<String, Timer>()

    @JvmStatic
    fun invokeLater(runnable: Runnable) {
        SwingUtilities.invokeLater(runnable)
    }

    /** Runs [runnable] on the event thread after [delayMillis] milliseconds. */
    @JvmStatic
    fun invokeLater(delayMillis: Long, runnable: Runnable) {
        // A Swing Timer runs the task on the event thread.
        val timer = Timer(delayMillis.toInt()) { runnable.run() }
        // Fires only once.
        timer.isRepeats = false
        timer.start()
    }

    /**
     * Runs [runnable] after [delayMillis] unless another call under the same [key] comes first.
     * With [restart] a new call replaces the pending task and starts the wait again; without it
     * the pending task is kept and the new one dropped. A null [runnable] only cancels the task
     * pending under the key (for callers that do the work at once).
     */
    @JvmStatic
    fun invokeLaterOnce(delayMillis: Int, key: String, restart: Boolean, runnable: Runnable?) {
        synchronized(pending) {
            val old = pending[key]
            if (old != null) {
                // When the pending task is kept, the new runnable is dropped and the wait is not
                // restarted.
                if (!restart && runnable != null) return
                old.stop()
                pending.remove(key)
            }
            if (runnable == null) return
            // The listener refers to its own timer, so the variable must exist before the timer is
            // created.
            lateinit var timer: Timer
            timer = Timer(delayMillis) {
                synchronized(pending) {
                    // Removes the entry only if it is still this timer, so a newer task under the
                    // key stays.
                    if (pending[key] === timer) pending.remove(key)
                }
                // Runs outside the lock, so the task may schedule again under the same key.
                runnable.run()
            }
            timer.isRepeats = false
            pending[key] = timer
            timer.start()
        }
    }
}

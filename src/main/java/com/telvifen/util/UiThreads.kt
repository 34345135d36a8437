/*
 * Runs work on the Swing event dispatch thread, on Swing timers or on separate threads, and most
 * paths catch any Throwable and print it so a failing task does not reach the caller.
 * invokeLaterOnce merges calls by key: the shared delayedTasks map holds at most one DelayedTask
 * thread per key, and a repeat call with that key swaps in the new callback and moves the deadline
 * instead of starting a second thread. A task removes its own entry before running, so a later
 * call with the same key starts a fresh task. The stack helpers capture the current stack as text
 * by redirecting System.err.
 */
package com.telvifen.util

import com.telvifen.util.log.AppLogger
import com.telvifen.util.reflect.CallerFinder
import jp.lanlanex.thread.UtThread
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

object UiThreads {
    val instance get() = this
    /**
     * Keyed by the key string given to invokeLaterOnce; every read and write of this map happens
     * while synchronized on the map itself.
     */
    private var delayedTasks = HashMap<Any, DelayedTask>()
    /**
     * The JVM getter name is changed so it does not clash with the explicit getDefaultStackDepth()
     * below.
     */
    @get:JvmName("defaultStackDepthValue")
    val defaultStackDepth = 3

    fun getDefaultStackDepth(): Int = defaultStackDepth

    val isEventDispatchThread: Boolean
        get() = SwingUtilities.isEventDispatchThread()

    fun invokeLater(runnable: () -> Unit) {
        SwingUtilities.invokeLater { runGuarded(runnable) }
    }

    fun invokeLaterAfter(delayMillis: Long, runnable: () -> Unit) {
        UtThread.invokeLater(delayMillis) { runGuardedDelayed(runnable) }
    }

    /**
     * The runnable runs on a new plain thread, not on the Swing thread, after sleeping for the
     * delay.
     */
    fun runAfterDelay(delayMillis: Long, runnable: () -> Unit) {
        object : Thread() {
            override fun run() {
                try {
                    UiThreads.sleepQuietly(delayMillis)
                    runnable()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    fun invokeLaterRaw(runnable: () -> Unit) {
        SwingUtilities.invokeLater { runDirect(runnable) }
    }

    /**
     * On the dispatch thread the runnable runs at once with no catch, so its exceptions reach the
     * caller; from other threads it is queued and guarded.
     */
    fun invokeNowOrLater(runnable: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable()
        } else {
            SwingUtilities.invokeLater { runGuardedNow(runnable) }
        }
    }

    fun <R> invokeAndReturn(callable: () -> R): R {
        // The placeholder is replaced by invokeAndStore. If the callable throws, the error is
        // printed and rethrown there, so invokeAndWait fails with InvocationTargetException and
        // the placeholder is never returned.
        val arr = arrayOf<Any?>("DUMMY")
        if (SwingUtilities.isEventDispatchThread()) {
            return callable()
        }
        SwingUtilities.invokeAndWait {
            invokeAndStore(arr, callable)
        }
        @Suppress("UNCHECKED_CAST")
        return arr[0] as R
    }

    /** [invokeLaterOnce] の別名 */
    fun runLater(delayMillis: Long, key: String, inSwingThread: Boolean, runnable: () -> Unit) =
        invokeLaterOnce(delayMillis, key, inSwingThread, runnable)

    fun invokeLaterOnce(delayMillis: Long, key: String, inSwingThread: Boolean, runnable: () -> Unit) {
        var callerClass: Class<*>? = null
        // The caller class and stack dump are captured only in developer mode and are used only in
        // error output when a Swing-thread task fails.
        if (DebugUtil.getDeveloperMode()) {
            callerClass = CallerFinder.findCallerClass(UiThreads::class.java)
        }
        var dump: String? = null
        if (DebugUtil.getDeveloperMode()) {
            Profiler.log("laterOnce getStack()  .. (DEBUG ONLY)")
            // getStackTrace(2) skips defaultStackDepth + 1 = 4 leading lines and keeps the next 2.
            dump = if (DebugUtil.getDeveloperMode()) getStackTrace(2) else null
            Profiler.log("laterOnce getStack()  .. (DEBUG ONLY)", 5L)
        }
        // Lookup and insert happen in one synchronized block, so two callers with the same key
        // cannot both start a thread. A rescheduled task keeps the inSwingThread value from the
        // call that created it.
        synchronized(delayedTasks) {
            val existing = delayedTasks[key]
            if (existing != null) {
                existing.reschedule(delayMillis, runnable, callerClass)
            } else {
                val task = DelayedTask(delayMillis, key, inSwingThread, runnable, callerClass, dump)
                delayedTasks[key] = task
                task.start()
            }
        }
    }

    fun startTimer(initialDelayMillis: Int, repeats: Boolean, action: (javax.swing.Timer) -> Unit, shouldStop: () -> Boolean) {
        val timer = javax.swing.Timer(initialDelayMillis) { e -> onTimerTick(shouldStop, action, e) }
        timer.isRepeats = repeats
        timer.start()
    }

    fun startCountedTimer(delayMillis: Int, maxCount: Int, action: (javax.swing.Timer) -> Unit) {
        // The count is checked after the action, so with maxCount 3 the action runs three times
        // and the timer stops after the third; a maxCount of 0 or less still runs it once.
        var count = 0
        val timer = javax.swing.Timer(delayMillis) { e ->
            action(e.source as javax.swing.Timer)
            count++
            if (count >= maxCount) {
                (e.source as javax.swing.Timer).stop()
            }
        }
        timer.isRepeats = true
        timer.start()
    }

    fun sleepQuietly(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun getStackTrace(): String {
        // -1 means no line limit.
        return captureStackTrace(defaultStackDepth + 1, -1)
    }

    fun getStackTrace(maxLines: Int): String {
        return captureStackTrace(defaultStackDepth + 1, maxLines)
    }

    fun getStackTrace(skipLeadingLines: Int, maxLines: Int): String {
        // When lines are skipped, a limit below 1 becomes 1000 rather than unlimited: (2, -1)
        // keeps up to 1000 lines, while (0, -1) keeps all lines.
        val maxLinesAdjusted = if (skipLeadingLines >= 1 && maxLines < 1) 1000 else maxLines
        return captureStackTrace(skipLeadingLines, maxLinesAdjusted)
    }

    fun dumpStack(label: String, skipLeadingLines: Int, maxLines: Int) {
        println("$label  ----- (dump stack)")
        val trace = captureStackTrace(skipLeadingLines, maxLines)
        println(trace)
        println("    --- end of stack dump ($label) ---")
    }

    fun dumpStack(label: String, maxLines: Int) {
        dumpStack(label, defaultStackDepth + 1, maxLines)
    }

    fun dumpStack(label: String) {
        dumpStack(label, defaultStackDepth + 1, -1)
    }

    fun captureStackTrace(skipLeadingLines: Int, maxLines: Int): String {
        return try {
            val old = System.err
            val stream = ByteArrayOutputStream(300)
            // System.err is replaced for the whole process while the trace prints, and then
            // restored.
            System.setErr(PrintStream(stream))
            Exception("Stack trace").printStackTrace()
            System.setErr(old)

            val text: String = stream.toString()
            val lines = text.split("\n")
            lines.subList(
                minOf(skipLeadingLines, lines.size),
                if (maxLines == -1) lines.size else minOf(skipLeadingLines + maxLines, lines.size),
            ).joinToString("\n")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun invokeAndWait(runnable: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable()
        } else {
            try {
                SwingUtilities.invokeAndWait { runDirectWait(runnable) }
            } catch (e: InterruptedException) {
                if (DebugUtil.getDeveloperMode()) {
                    AppLogger.warn("[Developer] InterruptedException @UUThread.invokeAndWait ")
                }
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }
    }

    private fun runGuarded(runnable: () -> Unit) {
        try {
            runnable()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun runGuardedDelayed(runnable: () -> Unit) {
        try {
            runnable()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun runDirect(runnable: () -> Unit) {
        runnable()
    }

    private fun runGuardedNow(runnable: () -> Unit) {
        try {
            runnable()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun runDirectWait(runnable: () -> Unit) {
        runnable()
    }

    private fun invokeAndStore(target: Array<Any?>, callable: () -> Any?) {
        try {
            target[0] = callable()
        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * shouldStop is checked before every tick, the first included; once it is true the timer stops
     * and the action does not run for that tick.
     */
    private fun onTimerTick(shouldStop: () -> Boolean, action: (javax.swing.Timer) -> Unit, e: java.awt.event.ActionEvent) {
        val timer = e.source as javax.swing.Timer
        if (shouldStop()) {
            timer.stop()
        } else {
            action(timer)
        }
    }

    /**
     * Each task is its own thread that sleeps until its deadline, then runs the latest callback
     * given to it.
     */
    private class DelayedTask(
        delayMillis: Long,
        private var key: Any,
        private var inSwingThread: Boolean,
        runnable: (() -> Unit)?,
        callerClass: Class<*>?,
        debugDump: String?,
    ) : Thread() {
        var callback: (() -> Unit)? = runnable
            private set
        var callerClass: Class<*>? = callerClass
            private set
        private var deadline: Long = System.currentTimeMillis() + delayMillis
        val debugDump: String? = debugDump

        /**
         * A later deadline needs no wakeup, because run re-reads deadline after each sleep. An
         * earlier one interrupts the sleep: a deadline 500 ms away rescheduled to 100 ms wakes the
         * thread, which then sleeps about 100 ms.
         */
        fun reschedule(delayMillis: Long, runnable: () -> Unit, callerClass: Class<*>?) {
            val oldDeadline = deadline
            this.callback = runnable
            deadline = System.currentTimeMillis() + delayMillis
            if (deadline < oldDeadline) {
                interrupt()
            }
        }

        override fun run() {
            while (true) {
                val currentDeadline = deadline
                val now = System.currentTimeMillis()
                if (currentDeadline <= now) {
                    break
                }
                try {
                    sleep(deadline - now)
                } catch (e: InterruptedException) {
                    // loop again and re-check deadline
                }
            }

            // The entry is removed before the callback runs, so an invokeLaterOnce call with this
            // key during the callback starts a new task rather than rescheduling this finished
            // one.
            synchronized(delayedTasks) {
                delayedTasks.remove(key)
            }
            if (callback != null) {
                // In Swing mode the callback runs through invokeAndWait and its errors are printed
                // with the caller class and captured stack; otherwise it runs on this thread and
                // any exception ends the thread.
                if (inSwingThread) {
                    UiThreads.invokeAndWait {
                        try {
                            callback?.invoke()
                        } catch (e: Throwable) {
                            System.err.println("exception in UUThread.invokeLaterOnce : caller = [$callerClass] ")
                            e.printStackTrace()
                            System.err.println("-- thread invoker --")
                            if (debugDump != null) {
                                System.err.println(debugDump)
                            }
                        }
                    }
                } else {
                    callback?.invoke()
                }
            }
        }
    }
}

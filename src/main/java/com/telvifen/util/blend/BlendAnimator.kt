package com.telvifen.util.blend

import com.telvifen.core.IBlendable
import javax.swing.Timer

/**
 * 2 つの [IBlendable] の間を一定時間かけて補間し、UI スレッドで途中の値を通知する。
 */
object BlendAnimator {
    private const val FRAME_MILLIS = 16

    /** 実行中のブレンド */
    class BlendTask internal constructor(internal val timer: Timer) {
        @Volatile
        private var finished = false

        fun isFinished(): Boolean = finished

        internal fun finish() {
            finished = true
            timer.stop()
        }
    }

    /**
     * Blends from [source] to [target] over [durationSec] seconds. [onStep] gets a blended copy
     * at each step and whether it is the last one; neither [source] nor [target] is changed.
     */
    fun start(
        source: IBlendable,
        target: IBlendable,
        durationSec: Float,
        onStep: (IBlendable, Boolean) -> Unit,
    ): BlendTask {
        // Raised to at least 1 ms so the division below never divides by zero. A shorter run
        // finishes on its first tick.
        val durationMillis = (durationSec * 1000).toLong().coerceAtLeast(1)
        val startTime = System.currentTimeMillis()
        // lateinit because the listener needs the task that wraps its own timer. The task is
        // assigned before timer.start().
        lateinit var task: BlendTask
        val timer = Timer(FRAME_MILLIS) {
            // A tick already queued when the task finished or was cancelled is dropped, so nothing
            // is reported after the finish.
            if (task.isFinished()) return@Timer
            val t = ((System.currentTimeMillis() - startTime).toFloat() / durationMillis).coerceAtMost(1f)
            // Each step interpolates a fresh deep copy, so [source] is never changed and every
            // step starts from the source.
            val blended = source.deepCopy() as IBlendable
            blended.interpolate(target, t)
            val last = t >= 1f
            if (last) task.finish()
            onStep(blended, last)
        }
        task = BlendTask(timer)
        timer.start()
        return task
    }

    /** ブレンドを途中で止める (以後の通知はない) */
    fun cancel(task: BlendTask) {
        task.finish()
    }
}

package com.telvifen.util

import javax.swing.Timer

/**
 * 値を一定時間かけて変化させ、UI スレッドで途中の値を通知する。
 * 新しいアニメーションを始めると、同じアニメータの前のものは止まる。
 */
class FloatAnimator {
    private var timer: Timer? = null

    /**
     * Moves from [from] to [to] over [durationSec] seconds, calling [onValue] with each value and
     * whether it is the last one.
     */
    fun animate(from: Float, to: Float, durationSec: Float, onValue: (value: Float, finished: Boolean) -> Unit) {
        // Stopping the previous timer first means only the latest call on this animator keeps
        // reporting values.
        timer?.stop()
        val durationMillis = (durationSec * 1000).toLong()
        // A duration under one millisecond reports [to] once, as finished, without starting a
        // timer.
        if (durationMillis <= 0) {
            onValue(to, true)
            return
        }
        val start = System.currentTimeMillis()
        timer = Timer(FRAME_MILLIS) { e ->
            val t = ((System.currentTimeMillis() - start).toFloat() / durationMillis).coerceAtMost(1f)
            val finished = t >= 1f
            if (finished) (e.source as Timer).stop()
            onValue(from + (to - from) * t, finished)
        }.also { it.start() }
    }

    companion object {
        private const val FRAME_MILLIS = 16

        /** アプリ全体で共有するアニメータ */
        val Shared = FloatAnimator()
    }
}

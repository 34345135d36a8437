/*
 * Produces eye openness, 1 open and 0 closed, from a state machine driven by accumulated time.
 * Each update adds dt to elapsed and then runs the handler for the current state. The first call
 * schedules a random wait, after which closing ramps openness down over closeDuration, closed
 * holds it at 0 for closedDuration, and opening ramps it back up over openDuration. After that a
 * new wait is scheduled. All durations share dt's time unit.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion.effects

import com.telvifen.cubism.doc.modeling.ui.viewer.motion.ViewerMotionManager

class EyeBlink {

    private var maxInterval: Float = 4.0f

    private var closeDuration = 0.1f

    private var closedDuration = 0.05f

    private var openDuration = 0.15f

    private var elapsed: Float = 0f

    private var nextInterval: Float = 0f

    private var stateStart: Float = 0.0f

    private var state = ViewerMotionManager.BlinkState.FIRST

    /**
     * dt is added before dispatch, so every handler sees the updated elapsed time.
     */
    fun update(dt: Float): Float {
        elapsed += dt
        return when (state) {
            ViewerMotionManager.BlinkState.FIRST -> handleFirst()
            ViewerMotionManager.BlinkState.INTERVAL -> handleInterval()
            ViewerMotionManager.BlinkState.CLOSING -> handleClosing()
            ViewerMotionManager.BlinkState.OPENING -> handleOpening()
            ViewerMotionManager.BlinkState.CLOSED-> handleClosed()
        }
    }

    private fun handleFirst(): Float {
        state = ViewerMotionManager.BlinkState.INTERVAL
        nextInterval = randomInterval()
        return 1f
    }

    private fun handleInterval(): Float {
        // The blink starts on the first update after elapsed strictly passes the deadline.
        if (nextInterval < elapsed) {
            state = ViewerMotionManager.BlinkState.CLOSING
            stateStart = elapsed
        }
        return 1f
    }

    private fun handleClosing(): Float {
        // Example: 0.05 into a 0.1 closing gives t 0.5 and openness 0.5.
        var t = (elapsed - stateStart) / closeDuration
        if (t >= 1.0f) {
            t = 1.0f
            state = ViewerMotionManager.BlinkState.CLOSED
            stateStart = elapsed
        }
        return 1.0f - t
    }

    private fun handleClosed(): Float {
        // Openness stays 0 even on the switching step, so the opening ramp starts on the next
        // update.
        val t = (elapsed - stateStart) / closedDuration
        if (t >= 1.0f) {
            state = ViewerMotionManager.BlinkState.OPENING
            stateStart = elapsed
        }
        return 0.0f
    }

    private fun handleOpening(): Float {
        var t = (elapsed - stateStart) / openDuration
        if (t >= 1.0f) {
            t = 1.0f
            state = ViewerMotionManager.BlinkState.INTERVAL
            nextInterval = randomInterval()
        }
        return t
    }

    /**
     * （0.0から）次の動作までのインターバル時間を計算して返す。
     *
     * @return 設定された時間経過後に、次の動作が開始される
     */
    private fun randomInterval(): Float {
        // With maxInterval 4, the next blink is due between 0 and 7 time units after now.
        return elapsed + Math.random().toFloat() * (2f * maxInterval - 1f)
    }
}

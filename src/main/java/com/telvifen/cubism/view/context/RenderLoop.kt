/*
 * Drives periodic redraws with a Swing timer that fires on the event dispatch thread every 33 ms,
 * about 30 per second, and calls onTick only while the attached panel reports its animation
 * started. start attaches a panel and creates or restarts the timer, while stop detaches it.
 */
package com.telvifen.cubism.view.context

import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import javax.swing.Timer

class RenderLoop {

    private fun canTick(): Boolean = panel?.isAnimationStarted ?: false


    private var timer: Timer? = null
    private var panel: GLJPanelWrapper? = null
    var onTick: (() -> Unit)? = null

    fun stop() {
        // Clearing the panel first turns any pending tick into a no-op.
        panel = null
        // stop
        if (timer?.isRunning == true) {
            timer?.stop()
            timer = null
        }
    }

    /** timer  */
    fun start(panel: GLJPanelWrapper?) {
        this.panel = panel

        // create
        if (timer == null) {
            // interval 30fps = 33.333ms
            timer = Timer(33) { tick() }
            timer?.start()
        } else {
            // restart
            if (timer?.isRunning != true) {
                timer?.start()
            }
        }


    }

    companion object {
        private fun RenderLoop.tick() {
            if (canTick()) {
                onTick?.invoke()
            }

        }
    }
}

/*
 * Moves a 2D point toward a target with bounded changes in velocity. setTarget sets the goal, and
 * each update advances the point by the milliseconds elapsed since the previous call. getX and
 * getY read the point, snapping magnitudes under 0.01 to 0. The first update only records the time
 * and moves nothing.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion.effects

import com.telvifen.util.ResourceUtils
import kotlin.math.abs
import kotlin.math.sqrt

class SpringSimulator {

    private val defaultFps = 30f

    private var targetX= 0.0

    private var targetY = 0.0

    private var x= 0.0

    private var y = 0.0

    private var velocityX = 0.0

    private var velocityY = 0.0

    private var lastTime = 0L

    fun setTarget(newX: Float, newY: Float) {
        targetX = newX.toDouble()
        targetY = newY.toDouble()
    }

    fun getX(): Float {
        if (abs(x) < 0.01) {
            return 0f
        }
        return x.toFloat()
    }

    fun getY(): Float {
        if (abs(y) < 0.01) {
            return 0f
        }
        return y.toFloat()
    }

    fun update(timeMillis: Long?, frequency: Float?) {
        val ratio = 0.15

        val base = 16 / 3.0
        val referenceFramerate = frequency ?: defaultFps
        // With the default 30 fps, timeScale is 16/3/30 ≈ 0.178 per frame.
        val timeScale = base / referenceFramerate

        // A lastTime of 0 marks that no update has run yet; a missing time falls back to
        // ResourceUtils.elapsedMillis().
        if (lastTime == 0L) {
            lastTime = timeMillis ?: ResourceUtils.elapsedMillis()
            return
        }

        val thisTime = timeMillis ?: ResourceUtils.elapsedMillis()

        // Elapsed time in frames at the reference rate: 100 ms at 30 fps gives 3 frames.
        val deltaFrames = (thisTime - lastTime) * referenceFramerate / 1000.0
        lastTime = thisTime

        // Example: 3 frames at 30 fps gives 3 × 0.178 / 4.5 ≈ 0.119.
        val maxVelocity = deltaFrames * timeScale / (ratio * referenceFramerate)

        val dx = targetX - x
        val dy = targetY - y
        if ((dx == 0.0) && (dy == 0.0)) {
            return
        }

        val dist = sqrt((dx * dx) + (dy * dy))
        // The desired velocity is the unit direction to the target scaled by timeScale.
        val vx = timeScale * dx / dist
        val vy = timeScale * dy / dist

        var ax = vx - velocityX
        var ay = vy - velocityY
        var accel = sqrt(ax * ax + ay * ay)

        // A velocity change longer than maxVelocity is scaled down to that length.
        if (accel < -maxVelocity || accel > maxVelocity) {
            ax *= maxVelocity / accel
            ay *= maxVelocity / accel
            accel = maxVelocity
        }
        velocityX += ax
        velocityY += ay

        // cap the speed so the point can still stop at the target
        val ratio2 = 0.5 * (sqrt((maxVelocity * maxVelocity) + 16 * maxVelocity * dist - 8 * maxVelocity * dist) - maxVelocity)
        val curVelocity = sqrt(velocityX * velocityX + velocityY * velocityY)

        // ratio2 reduces to 0.5·(sqrt(m² + 8·m·dist) − m); with m 0.119 and dist 1 that gives ≈
        // 0.43, and faster speeds are scaled down to it.
        if (curVelocity > ratio2) {
            velocityX *= ratio2 / curVelocity
            velocityY *= ratio2 / curVelocity
        }
        x += velocityX
        y += velocityY
    }
}

/*
 * Moves a point toward a target with a capped, smoothly turning velocity, tracking elapsed time in
 * 30 fps frames. Callers set the target, call update repeatedly and read the position through the
 * getters. The first update only records the clock, so motion starts on the second call.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.preview.physics

import com.telvifen.util.MathUtil
import com.telvifen.util.ResourceUtils
import kotlin.math.abs
import kotlin.math.sqrt

class PhysicsPendulum {

    private var posX: Float = 0f
    private var posY: Float = 0f

    private var velX: Float = 0f
    private var velY: Float = 0f
    private var targetX: Float = 0f
    private var targetY: Float = 0f

    private var lastTime: Long = 0

    fun getPosX(): Float {
        // Values under 0.01 in magnitude read as 0.
        if (abs(posX) < 0.01) return 0f
        return posX
    }

    fun getPosY(): Float {
        if (abs(posY) < 0.01) return 0f
        return posY
    }

    fun update() {
        // Top steering speed per frame, about 0.2424.
        val airResistance: Float = 7.2727275f * 1.0f / 30

        if (lastTime == 0.toLong()) {
            lastTime = ResourceUtils.elapsedMillis()
            return
        }

        val currentTime = ResourceUtils.elapsedMillis()
        // Elapsed time in 30 fps frames
        val t = (currentTime - lastTime) * 30 / 1000f
        lastTime = currentTime

        // Limit on velocity change for this update; one frame gives 0.2424 / 4.5 ≈ 0.0539.
        val attractiveFactor = airResistance * t / (0.15f * 30)

        var x = targetX - posX
        var y = targetY - posY
        // Near the target the update returns early, so neither position nor velocity changes.
        if (abs(x) <= threshold && abs(y) <= threshold) {
            return
        }

        val length = sqrt(x * x + y * y)
        // Desired velocity: length airResistance, pointing at the target.
        x = airResistance * x / length
        y = airResistance * y / length

        var fx = x - velX
        var fy = y - velY
        val fLength = sqrt(fx * fx + fy * fy)
        // Shortens the steering change to length attractiveFactor.
        if (fLength < -attractiveFactor || fLength > attractiveFactor) {
            fx *= attractiveFactor / fLength
            fy *= attractiveFactor / fLength
        }

        velX += fx
        velY += fy

        // The radicand reduces to a² + 8aL, so the speed cap shrinks near the target; a = 0.0539
        // and L = 0.1 give about 0.080.
        val radMax: Float = (0.5f * (sqrt(attractiveFactor * attractiveFactor + 16 * attractiveFactor * length - 8 * attractiveFactor * length) - attractiveFactor)).toFloat()

        val vLength = sqrt(velX * velX + velY * velY)
        if (vLength > radMax) {
            velX *= (radMax / vLength)
            velY *= (radMax / vLength)
        }

        posX += velX
        posY += velY
    }

    fun setTarget(x: Float, y: Float) {
        targetX = MathUtil.mid(-1f, x, 1f)
        targetY = MathUtil.mid(-1f, y, 1f)
    }

    companion object {
        private val threshold = MathUtil.epsilon
    }
}

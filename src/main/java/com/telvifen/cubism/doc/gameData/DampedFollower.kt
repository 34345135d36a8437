package com.telvifen.cubism.doc.gameData

import com.telvifen.util.ResourceUtils
import kotlin.math.abs
import kotlin.math.sqrt

// Moves the current x, y position smoothly toward the target,
// limiting acceleration and speed to prevent jumps.
class DampedFollower {

    private var targetX = 0f
    private var targetY = 0f
    private var currentX = 0f
    private var currentY = 0f
    private var velocityX = 0f
    private var velocityY = 0f

    private var lastTime: Long = 0

    fun setTarget(x: Float, y: Float) {
        setTargetX(x)
        setTargetY(y)
    }

    fun setTargetX(x: Float) {
        targetX = x
    }

    fun setTargetY(y: Float) {
        targetY = y
    }

    fun getCurrentX(): Float {
        if (abs(currentX) < 0.01f) {
            return 0f
        }
        return currentX
    }

    fun getCurrentY(): Float {
        if (abs(currentY) < 0.01f) {
            return 0f
        }
        return currentY
    }

    fun update() {
        // Constants
        val MAX_ACCELERATION_TIME = 0.15f
        // Maximum speed per frame
        val MOTION_SPEED = FACE_MOTION_SPEED_FPS / TARGET_FPS
        val maxA: Float
        val lastV: Float
        val dL: Float
        val dL_x: Float
        val dL_y: Float

        // The first call only records the clock, so the first real step never sees a huge gap
        // since time zero.
        if (lastTime == 0L) {
            lastTime = ResourceUtils.elapsedMillis()
            return
        }
        val t: Long = ResourceUtils.elapsedMillis()
        // Elapsed time in frames
        val deltaTime = (t - lastTime) * TARGET_FPS / 1000f
        lastTime = t
        // Acceleration per frame
        maxA = deltaTime * MOTION_SPEED / (MAX_ACCELERATION_TIME * TARGET_FPS)

        // Difference vector x, y
        dL_x = targetX - currentX
        dL_y = targetY - currentY
        // Stops at the exact target, which also keeps dL nonzero for the divisions below.
        if (dL_x == 0f && dL_y == 0f) {
            return
        }
        // Distance to the target
        dL = sqrt(dL_x * dL_x + dL_y * dL_y)
        // Velocity toward the target at full speed
        val targetVX = MOTION_SPEED * dL_x / dL
        val targetVY = MOTION_SPEED * dL_y / dL
        // Required change of velocity, capped by the maximum acceleration
        var accelX = targetVX - velocityX
        var accelY = targetVY - velocityY
        var accel = sqrt(accelX * accelX + accelY * accelY)
        // accel is a length and never negative; the vector is rescaled so its length equals maxA.
        if (accel < -maxA || accel > maxA) {
            accelX *= maxA / accel
            accelY *= maxA / accel
            accel = maxA
        }
        velocityX += accelX
        velocityY += accelY
        // Speed capped by the distance left, so the point can stop at the target
        lastV = 0.5f * (sqrt(maxA * maxA + 16 * maxA * dL - 8 * maxA * dL) - maxA)
        val v = sqrt(velocityX * velocityX + velocityY * velocityY)
        if (v > lastV) {
            velocityX *= lastV / v
            velocityY *= lastV / v
        }
        currentX += velocityX
        currentY += velocityY
    }

    companion object {
        private val TARGET_FPS = 30
        /**
         * With TARGET_FPS 30 this gives MOTION_SPEED ≈ 0.1778 per frame.
         */
        private const val FACE_MOTION_SPEED_FPS = 5.3333335f
    }

}

/*
 * Reports whether the GL3 profile is available on this platform.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GLProfile

internal object GL3AvailabilityCheck : () -> Boolean {
    override fun invoke(): Boolean = GLProfile.isAvailable("GL3")
}

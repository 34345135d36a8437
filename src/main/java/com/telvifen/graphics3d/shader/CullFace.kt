/*
 * Face-culling modes mapped to the GL constants that toGlEnum returns.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL

enum class CullFace(private val gl_enum: Int) {
    // -1 marks face culling as disabled
    OFF(-1),
    FRONT(GL.GL_FRONT),
    BACK(GL.GL_BACK),
    FRONT_AND_BACK(GL.GL_FRONT_AND_BACK);

    fun toGlEnum(): Int = gl_enum
}

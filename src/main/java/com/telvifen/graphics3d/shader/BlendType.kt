/*
 * Maps each blend factor to its GL constant. The enum names are the GL constant names without the
 * GL_ prefix, and toGlEnum returns the stored constant unchanged.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL

/**
 * glBlendFuncSeparate に渡す係数。シェーダXMLの blend 要素には定数名で書く。
 */
enum class BlendType(private val glEnum: Int) {
    ZERO(GL.GL_ZERO),
    ONE(GL.GL_ONE),
    SRC_COLOR(GL.GL_SRC_COLOR),
    ONE_MINUS_SRC_COLOR(GL.GL_ONE_MINUS_SRC_COLOR),
    DST_COLOR(GL.GL_DST_COLOR),
    ONE_MINUS_DST_COLOR(GL.GL_ONE_MINUS_DST_COLOR),
    SRC_ALPHA(GL.GL_SRC_ALPHA),
    ONE_MINUS_SRC_ALPHA(GL.GL_ONE_MINUS_SRC_ALPHA),
    DST_ALPHA(GL.GL_DST_ALPHA),
    ONE_MINUS_DST_ALPHA(GL.GL_ONE_MINUS_DST_ALPHA);

    fun toGlEnum(): Int = glEnum
}

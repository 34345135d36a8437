/*
 * Maps each wrap choice to the GL value that GTexture.bind writes for both S and T.
 */
package com.telvifen.graphics3d.texture

import com.jogamp.opengl.GL

/**
 * テクスチャ座標が0..1を外れたときの扱い
 */
enum class WrapMode(val glEnum: Int) {
    CLAMP(GL.GL_CLAMP_TO_EDGE),
    REPEAT(GL.GL_REPEAT),
    MIRROR(GL.GL_MIRRORED_REPEAT)
}

/*
 * Maps the usage hints given to mesh buffer objects onto OpenGL usage constants.
 */
package com.telvifen.graphics3d.mesh

import com.jogamp.opengl.GL

/**
 * メッシュのバッファ操作の共通定義
 */
object MeshUtils {
    /** GLバッファの用途のヒント */
    enum class Usage(val glUsage: Int) {
        STATIC_DRAW(GL.GL_STATIC_DRAW),
        DYNAMIC_DRAW(GL.GL_DYNAMIC_DRAW),
        STREAM_DRAW(GL.GL_DYNAMIC_DRAW)
    }
}

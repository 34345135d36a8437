package com.telvifen.graphics3d.shader

/**
 * シェーダの透過の扱い。
 *
 * OPAQUE はブレンドせず深度を書き込む。TRANSPARENT は [BlendFunc] でブレンドし、深度は書き込まない。
 */
enum class Transparent {
    OPAQUE,
    /**
     * Also turns the depth test off entirely (see GShader.setupState).
     */
    TRANSPARENT
}

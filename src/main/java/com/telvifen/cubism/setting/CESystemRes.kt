package com.telvifen.cubism.setting

import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.shader.GShader

/**
 * エディタが描画に使うシェーダー。
 */
object CESystemRes {
    /** The lit shader of the canvas objects (it takes a light colour and intensity). */
    fun basicShader(): GShader = BuiltinShaders.simpleDirectionalLight

    /**
     * The same builtin line shader as BlendCompatibility.lineShader and the rotation deformer
     * gizmo.
     */
    fun objectSelectLineShader(): GShader = BuiltinShaders.simpleLine

    fun objectSelectPointShader(): GShader = BuiltinShaders.simplePointBox
}

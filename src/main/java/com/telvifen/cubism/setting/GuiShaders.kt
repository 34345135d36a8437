/*
 * Holds the shader for the rotation deformer gizmo, which one shared RotationDeformerGui hands out
 * as the built-in line shader.
 */
package com.telvifen.cubism.setting

import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.shader.GShader

/**
 * GUI（ギズモ）を描くシェーダ
 */
object GuiShaders {
    /** 回転デフォーマのギズモ（円と中心線） */
    val instanceOfRotationDeformerGui: RotationDeformerGui = RotationDeformerGui()

    class RotationDeformerGui {
        fun lineShader(): GShader = BuiltinShaders.simpleLine
    }
}

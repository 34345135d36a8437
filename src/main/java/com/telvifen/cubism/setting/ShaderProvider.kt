/*
 * Chooses the shader a drawable is drawn with from its compositing, whether it is a mask target,
 * culling and render type.
 */
package com.telvifen.cubism.setting

import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.shader.GShader

/**
 * 描画物のシェーダを合成方法から選ぶ（[BlendCompatibility] に任せる）。
 */
object ShaderProvider {
    /**
     * Returns what BlendCompatibility.getMeshShader gives for the same five arguments, with
     * nothing added or cached here.
     */
    fun getShader(
        isMaskingTarget: Boolean,
        colorComposition: ColorComposition,
        alphaComposition: AlphaComposition,
        cullingEnabled: Boolean,
        renderType: RenderType
    ): GShader = BlendCompatibility.getMeshShader(isMaskingTarget, colorComposition, alphaComposition, cullingEnabled, renderType)
}

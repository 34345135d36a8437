/*
 * Picks a shader for a drawable's colour composition, alpha composition and culling. Normal, add
 * and multiply with OVER alpha use fixed GL blend factors and do not read the target. Every other
 * pair sets blend macros on a copy of one shader template and overwrites the target, because the
 * shader computes the blend itself. Each variant is a deep copy of a lazily loaded template, built
 * once per key under a lock and kept for reuse.
 */
package com.telvifen.cubism.setting

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.shader.BlendType
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.shader.CullFace
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.shader.ShaderXmlIo
import res.Core_Res

/**
 * 描画物（アートメッシュ・パーツのオフスクリーン）の合成方法に応じたシェーダを選ぶ。
 *
 * 通常・加算・乗算はGLのブレンドで、それ以外の色の合成とアルファの合成は、描画先の内容を
 * シェーダで読んで計算する（描画先が読めないときは通常の合成になる）。
 * シェーダは組み合わせごとに一つ作って使い回す。
 */
object BlendCompatibility {
    val instance get() = this

    /** 描画物の種類によらない設定 */
    object settings {
        /** 点の描画 */
        val pointShader: GShader
            get() = BuiltinShaders.simplePointBox
    }

    /** 線の描画 */
    val lineShader: GShader
        get() = BuiltinShaders.simpleLine

    fun lineShader(): GShader = lineShader

    /** 単色の面 */
    fun basicShader(): GShader = BuiltinShaders.simpleColor

    /** 通常の合成のメッシュ */
    fun currentShader(): GShader = getMeshShader(false, ColorComposition.NORMAL, AlphaComposition.OVER, false, RenderType.NORMAL)

    /** 通常の合成のメッシュのマテリアル */
    fun defaultBlend(): GMaterial = GMaterial("Default Blend").apply { shader = currentShader() }

    /** 5.3より前を対象にしたモデルのパーツの合成（通常の合成のみ） */
    fun legacyShader(): GShader = shader("legacy", CullFace.OFF) { setupHardwareBlend(it, "NORMAL") }

    /**
     * 旧来のGLのブレンドだけで描ける組み合わせか（通常・加算・乗算で、アルファはOVER）
     */
    fun isCompatible(colorComposition: ColorComposition, alphaComposition: AlphaComposition): Boolean =
        colorComposition.toString() in hardwareModes && alphaComposition.toString() == "OVER"

    /**
     * パーツのオフスクリーンの合成のシェーダ。
     */
    fun getShader(
        clippingEnabled: Boolean,
        colorComposition: ColorComposition,
        alphaComposition: AlphaComposition,
        renderType: RenderType
    ): GShader = blendShader(colorComposition, alphaComposition, CullFace.OFF)

    /**
     * hasMask and renderType are ignored. The result depends only on the two compositions, with
     * culling off, the same as getShader.
     */
    fun getGroupShader(
        hasMask: Boolean,
        colorComposition: ColorComposition,
        alphaComposition: AlphaComposition,
        renderType: RenderType
    ): GShader = blendShader(colorComposition, alphaComposition, CullFace.OFF)

    /**
     * アートメッシュのシェーダ。マスクの有無はマスクのテクスチャが渡るかで決まるので、同じシェーダを使う。
     */
    fun getMeshShader(
        isMaskingTarget: Boolean,
        colorComposition: ColorComposition,
        alphaComposition: AlphaComposition,
        cullingEnabled: Boolean,
        renderType: RenderType
    ): GShader = blendShader(colorComposition, alphaComposition, if (cullingEnabled) CullFace.BACK else CullFace.OFF)

    //------------------------------------------------------------

    /** GLのブレンドで描ける色の合成 */
    private val hardwareModes = setOf("NORMAL", "ADD", "MULTIPLY")

    /** シェーダで計算する色の合成の番号（shader_blend.xml の COLOR_BLEND） */
    private val colorModes = listOf(
        "NORMAL", "ADD", "ADD_R", "MULTIPLY", "MULTIPLY_R", "SCREEN", "OVERLAY", "DARKEN", "LIGHTEN",
        "COLORDODGE_TSL", "COLORBURN_TSL", "HARDLIGHT", "SOFTLIGHT", "LINEARBURN_TSL", "LINEARLIGHT_TSL",
        "HSL_HUE", "HSL_SATURATION", "HSL_COLOR", "HSL_LUMINOSITY"
    )

    /** シェーダで計算するアルファの合成の番号（shader_blend.xml の ALPHA_BLEND） */
    private val alphaModes = listOf("OVER", "ATOP", "OUT", "CONJOINT", "DISJOINT")

    /**
     * Keys join the colour name, the alpha name (only for shader-blended pairs) and the cull face.
     * Entries are only ever added, never removed.
     */
    private val cache = HashMap<String, GShader>()

    private val base: GShader by lazy {
        // Loaded on first use; if the loader returns null, the !! throws at that point.
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/blendShader/shader_blend.xml"))!!
    }

    private fun blendShader(color: ColorComposition, alpha: AlphaComposition, cull: CullFace): GShader {
        // Matching relies on the compositions' string forms being the names listed in
        // hardwareModes, colorModes and alphaModes.
        val c = color.toString()
        val a = alpha.toString()
        return if (c in hardwareModes && a == "OVER") {
            shader("$c-$cull", cull) { setupHardwareBlend(it, c) }
        } else {
            shader("$c-$a-$cull", cull) {
                // An unknown name gives indexOf -1, clamped to 0, which means NORMAL or OVER. For
                // example, SCREEN gives COLOR_BLEND 5, and ATOP gives ALPHA_BLEND 1.
                it.macroVariableMap["COLOR_BLEND"] = maxOf(0, colorModes.indexOf(c)).toString()
                it.macroVariableMap["ALPHA_BLEND"] = maxOf(0, alphaModes.indexOf(a)).toString()
                // 合成はシェーダで済ませ、描画先を置き換える
                it.blend.srcColor = BlendType.ONE
                it.blend.dstColor = BlendType.ZERO
                it.blend.srcAlpha = BlendType.ONE
                it.blend.dstAlpha = BlendType.ZERO
            }
        }
    }

    /**
     * The lock ensures a key is built only once even under concurrent calls. setup runs after the
     * defaults, so it can override READ_DST, the macros and the blend factors.
     */
    private fun shader(key: String, cull: CullFace, setup: (GShader) -> Unit): GShader = synchronized(cache) {
        cache.getOrPut(key) {
            base.deepCopy(CopyParam.duplicateParam).also {
                it.name = "${base.name}[$key]"
                it.cullFace = cull
                it.macroVariableMap["COLOR_BLEND"] = "0"
                it.macroVariableMap["ALPHA_BLEND"] = "0"
                // Reading the target is the default; setupHardwareBlend switches it off.
                it.macroVariableMap["READ_DST"] = "1"
                setup(it)
            }
        }
    }

    /** 描画先を読まずにGLのブレンドだけで合成する */
    private fun setupHardwareBlend(shader: GShader, color: String) {
        shader.macroVariableMap["READ_DST"] = "0"
        val b = shader.blend
        when (color) {
            "ADD" -> {
                // For ADD, colour is src + dst, and the destination alpha is kept unchanged.
                b.srcColor = BlendType.ONE; b.dstColor = BlendType.ONE
                b.srcAlpha = BlendType.ZERO; b.dstAlpha = BlendType.ONE
            }
            "MULTIPLY" -> {
                // For MULTIPLY, colour is src·dst + dst·(1 − srcAlpha), and the destination alpha
                // is kept.
                b.srcColor = BlendType.DST_COLOR; b.dstColor = BlendType.ONE_MINUS_SRC_ALPHA
                b.srcAlpha = BlendType.ZERO; b.dstAlpha = BlendType.ONE
            }
            else -> {
                // Anything else gets premultiplied source-over for both colour and alpha.
                b.srcColor = BlendType.ONE; b.dstColor = BlendType.ONE_MINUS_SRC_ALPHA
                b.srcAlpha = BlendType.ONE; b.dstAlpha = BlendType.ONE_MINUS_SRC_ALPHA
            }
        }
    }
}

package com.telvifen.cubism.doc.modeling.ui.template.settings

/**
 * テンプレートから複製する描画設定: which drawing settings of a template art mesh are copied onto the
 * art mesh paired with it, and how the draw order is set.
 */
class ClippingSettings(
    var drawOrderMode: ApplyOrder = ApplyOrder.APPLY_ORDER_AUTO,
    var mask: Boolean = true,
    var culling: Boolean = true,
    var colorComposition: Boolean = true,
    var alphaComposition: Boolean = true
) {
    /** クリッピングマスクを複製するか */
    fun applyMask(): Boolean = mask

    /** カリングを複製するか */
    fun applyCulling(): Boolean = culling

    /** 色の合成方法を複製するか */
    fun applyColorComposition(): Boolean = colorComposition

    /** アルファの合成方法を複製するか */
    fun applyAlphaComposition(): Boolean = alphaComposition
}

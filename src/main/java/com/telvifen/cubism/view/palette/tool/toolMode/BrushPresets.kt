package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.type.CColor

/**
 * ブラシのプリセット値を定義するクラス.
 */
object BrushPresets {
    /** 初期設定値 */
    object Defaults {
        /** ブラシ形状の初期値 */
        val brushShape: BrushShapeType = BrushShapeType.CIRCLE

        /** ブラシの初期カラー */
        val color: CColor = CColor.fromString("#80ff0000") ?: CColor()
    }
}

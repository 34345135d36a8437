/*
 * Constants and inspector settings for art mesh subdivision: the default and maximum division
 * counts and the preview line style.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh.subdivision

import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * アートメッシュの細分化の定義。
 */
object SubDivisionDef {

    /** 細分化の既定の分割数 */
    const val DEFAULT_DIVISION = 2

    /** 細分化の最大の分割数 */
    const val MAX_DIVISION = 8

    /** 細分化の表示の設定 */
    object GuiSetting {
        /** 細分化した三角形の辺の色 */
        @ObjectDef(order = 100)
        var previewLineColor: CColor = CColor(0.2f, 0.6f, 1f, 0.6f)

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 110)
        var previewLineWidth: Float = 1f

        /** 新しく細分化するときの分割数 */
        @IntDef(min = 1, max = MAX_DIVISION, order = 120)
        var defaultDivision: Int = DEFAULT_DIVISION
    }
}

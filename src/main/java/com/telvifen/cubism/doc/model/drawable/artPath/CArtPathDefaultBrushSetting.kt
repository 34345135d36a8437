package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * 新しい制御点の既定の太さ・色・不透明度（null の値は既定のまま）。
 */
class CArtPathDefaultBrushSetting(
    @FloatDef(min = 0f, max = 1000f, sliderStep = 0.1f, order = 100)
    var width: Float? = null,
    @ObjectDef(order = 110)
    var color: CColor? = null,
    @FloatDef(min = 0f, max = 1f, sliderStep = 0.01f, order = 120)
    var opacity: Float? = null
)

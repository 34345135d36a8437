package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.type.CFloatColor

/** 各成分を [f] 倍した色（制御点の色を混ぜるのに使う） */
operator fun CFloatColor.times(f: Float): CFloatColor = CFloatColor(r * f, g * f, b * f, a * f)

/** 各成分を足した色 */
operator fun CFloatColor.plus(o: CFloatColor): CFloatColor = CFloatColor(r + o.r, g + o.g, b + o.b, a + o.a)

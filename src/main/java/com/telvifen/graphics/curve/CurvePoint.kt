/*
 * A curve control point: its position and corner flag.
 */
package com.telvifen.graphics.curve

import com.telvifen.graphics3d.type.GVector2

/**
 * 点曲線の構成点
 */
interface CurvePoint {
    val point: GVector2
    val isCorner: Boolean
}

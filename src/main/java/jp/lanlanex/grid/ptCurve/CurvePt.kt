package jp.lanlanex.grid.ptCurve

import com.telvifen.graphics.curve.CurvePoint
import com.telvifen.graphics3d.type.GVector2

/**
 * 点曲線の制御点。
 *
 * @param isCorner 角（ここで曲線を折る）か
 * @param isSelected 選択されているか
 * @param weight 重み
 */
class CurvePt(
    x: Float,
    y: Float,
    override val isCorner: Boolean,
    val isSelected: Boolean,
    val weight: Float
) : CurvePoint
{
    // Built once from x and y; the coordinates are not kept as separate properties.
    override val point: GVector2 = GVector2(x, y)
}

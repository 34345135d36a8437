/*
 * For each gesture kind, one shared map stores the press position and the first value given in
 * that drag. Each call adds the current horizontal offset to that stored base, so earlier results
 * do not compound.
 */
package unnamed

import com.telvifen.graphics3d.type.GVector2

/**
 * ブラシの大きさ・回転・硬さをドラッグで変える計算。
 *
 * どれも横方向のドラッグ量（押した位置から今の位置まで）で値を変える。同じドラッグの間は何度呼ばれても、
 * そのドラッグで最初に渡された値を基準にする（押した位置が変わると新しいドラッグとみなす）。
 */
object BrushGestureMath
{
    val instance get() = this

    /** 大きさ: 1ピクセルあたりの変化量 */
    private const val SIZE_PER_PIXEL = 1f

    /** 回転: 1ピクセルあたりの角度（度） */
    private const val DEGREES_PER_PIXEL = 1f

    /** 硬さ: 0..1 の全範囲に対応するドラッグ量（ピクセル） */
    private const val HARDNESS_RANGE_PIXELS = 200f

    private class DragBase(val press: GVector2, val value: Float)

    private val bases = HashMap<String, DragBase>()

    // Presses are compared with equals. On a match the stored value is used and the value passed
    // now is ignored; otherwise an entry for the new press replaces the old one.
    private fun baseOf(kind: String, value: Float, press: GVector2): Float
    {
        val b = bases[kind]
        if (b != null && b.press == press)
        {
            return b.value
        }
        bases[kind] = DragBase(GVector2(press), value)
        return value
    }

    /**
     * 右へのドラッグで大きく、左で小さくする（左右反転表示では逆）。1 より小さくはしない。
     */
    fun brushSizeFromDrag(size: Float, cursor: GVector2, press: GVector2, flipH: Boolean): Float
    {
        val dx = (cursor.x - press.x) * (if (flipH) -1f else 1f)
        // E.g. size 10 pressed at x 100 and now at x 130 gives 40; a later call in that drag
        // passing 40 still starts from 10.
        return (baseOf("size", size, press) + dx * SIZE_PER_PIXEL).coerceAtLeast(1f)
    }

    /**
     * 右へのドラッグで角度（度）を増やす。current は今の位置、press は押した位置。
     */
    fun rotationFromDrag(rotate: Float, current: GVector2, press: GVector2): Float =
        baseOf("rotate", rotate, press) + (current.x - press.x) * DEGREES_PER_PIXEL

    /**
     * 右へのドラッグで硬くする。0..1 に収める。current は今の位置、press は押した位置。
     */
    fun hardnessFromDrag(hardness: Float, current: GVector2, press: GVector2): Float =
        (baseOf("hardness", hardness, press) + (current.x - press.x) / HARDNESS_RANGE_PIXELS).coerceIn(0f, 1f)
}

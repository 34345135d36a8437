/*
 * Supports the art path tools: the selected brush comes from ArtPathActiveBrush, horizontal drag
 * resizes a brush, and new points take their width from BrushWidthControl.
 */
package unnamed

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathBrushesSetting
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDefaultBrushSetting
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.graphics3d.type.GVector2

/**
 * アートパスのツールの補助。
 */
object ArtPathToolUtil {

    val instance get() = this

    private const val MIN_BRUSH_SIZE = 1f

    /** 選んでいるブラシ */
    fun getSelectedBrush(setting: CArtPathBrushesSetting): CArtPathBrush? = ArtPathActiveBrush.getActiveBrush(setting)

    /**
     * 横にドラッグした量でブラシの大きさを変える（右で大きく、左で小さく。[reflectH] で表示を左右
     * 反転しているときは逆）。
     */
    fun calcBrushSize(size: Float, curPos: GVector2, startPos: GVector2, reflectH: Boolean): Float {
        // The drag is negated in a mirrored view; e.g. size 10 dragged 5 pixels right gives 15,
        // but 5 with reflectH.
        val dx = (curPos.x - startPos.x) * (if (reflectH) -1f else 1f)
        // The result never goes below MIN_BRUSH_SIZE, so size 3 dragged 10 pixels left gives 1.
        return maxOf(MIN_BRUSH_SIZE, size + dx)
    }

    /** ペンで新しく置く点の設定（太さは [BrushWidthControl] のもの） */
    fun getPointStyle(): CArtPathDefaultBrushSetting = CArtPathDefaultBrushSetting(width = BrushWidthControl.brushWidth)
}

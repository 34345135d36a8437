package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.graphics3d.type.GVector2

/**
 * アートパスの制御点をキャンバス上の位置で選ぶ。
 */
object ArtPathPointPicker {

    /** いまの形（キャンバス座標）で [pos] にもっとも近い制御点（点が無ければ null） */
    fun pickPoint(artPath: CArtPath, pos: GVector2): CArtPathPoint? =
        artPath.calculatedForm.positions.minByOrNull { it.curvePointPosition.point.distance(pos) }
}

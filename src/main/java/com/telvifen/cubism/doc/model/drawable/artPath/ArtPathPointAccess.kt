package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2

/** 点のキャンバス上の位置 */
fun IPointRefEx.getPosition(): GVector2 = getPosOnCanvas()

/** 点をキャンバス上の [posOnCanvas] へ [weight] の割合で動かす */
fun IPointRefEx.setPosition(posOnCanvas: GVector2, weight: Float) = moveToOnCanvas(posOnCanvas, weight)

/** アートパスの点への参照なら、その制御点（それ以外は null） */
fun IPointRefEx.get_sourcePoint(): CArtPathPoint? = (this as? ArtPathPointRef)?.sourcePoint

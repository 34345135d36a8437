/*
 * Tracks one controller point while it is dragged on the canvas. setupAsPressed records the
 * point's canvas position as both the press and current positions. moveToOnCanvas replaces the
 * current position and, when locked, mirrors it into the point's lockedPosOnCanvas, and
 * setupAsReleased clears both and unlocks. Between those calls getPosOnCanvas reports the drag
 * position; before a press or after a release it falls back to the point's own canvas position.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.log.AppLogger

/**
 *　コントローラ動作中のcontrolpoint 操作管理クラス
 *
 */
@NotSerializableClass
class ControllerPointRef(
	private val model: CModel, ctrlPt: CControllerPoint
) : IPointRefEx {
	private val controlPoint: CControllerPoint = ctrlPt
	/** debug用　参照インデックス */
	private val index: Int
	//ポインター座標
	private var pressedPos: GVector2? = null

	// コントローラ移動中のscreen座標
	private var movePosOnCanvas: GVector2? = null
	//fix特定の座標にロック。そのとき、controllerpointのlockedPosOnCanvasも同期しなければならない
	private var isLocked = false

	/**
	 * constructor
	 *
	 * @param model model
	 * @param ctrlPt controller control point
	 */
	init { // debug 追跡用情報
		// Each instance takes the next number from the counter shared by all instances, used only
		// to tag debug log lines.
		index = debugNoCounter
		debugNoCounter++

	}

	fun getControlPoint(): CControllerPoint {
		return controlPoint
	}

	// pointer 座標
	private fun setPressedPos(pos: GVector2?) {
		pressedPos = pos
	}

	fun getPressedPos(): GVector2? {
		return pressedPos?.deepCopy() as GVector2?
	}

	/**
	 * スクリーン座標上の座標を取得
	 *
	 * @return screen座標上の座標
	 */
	fun getMovePosOnCanvas(): GVector2? {
		return movePosOnCanvas
	}

	/**
	 * @param enable true:ロックする　false:ロックしない
	 */
	fun setLocked(enable: Boolean) {
		this.isLocked = enable
	}

	//  マウスを押した時
	fun setupAsPressed() {
		if (isDebugLogOn) AppLogger.instance.error("setupAsPressed : " + controlPoint.ctrlPtId.debugNo + " " + index)
		// Throws if the control point has no canvas position for this model; both stored vectors
		// are copies, so the drag never changes the point's own vector.
		val posOnCanvas: GVector2 = controlPoint.getPosOnCanvas(model)!!

		setPressedPos(posOnCanvas.deepCopy() as GVector2)
		pressedPos!!
		//操作開始でpressedposを座標にする
		movePosOnCanvas = getPressedPos()?.deepCopy() as GVector2?
	}

	// マウスを離した時
	fun setupAsReleased() {
		if (isDebugLogOn) AppLogger.instance.error("setupAsReleased : " + controlPoint.ctrlPtId.debugNo)
		setPressedPos(null)
		// Clearing movePosOnCanvas makes getPosOnCanvas fall back to the control point again.
		movePosOnCanvas = null
		setLocked(false)
	}

	// マウスを動かしたら
	override fun moveToOnCanvas(posOnCanvas: GVector2, forceCoef: Float) {
		if (isDebugLogOn) AppLogger.instance.debug("moveToOnCanvas : " + posOnCanvas + " / pressed(" + getPressedPos() + " / " + pressedPos + ") " + controlPoint.ctrlPtId.debugNo + "  /" + index)
		// The vector is kept as given; getPosOnCanvas copies it when read.
		movePosOnCanvas = posOnCanvas
		if (isLocked) {
			// Locking requires the control point to already hold lockedPosOnCanvas; its x and y
			// are overwritten in place so the point sees the pointer position.
			val lockedPosOnCanvas: GVector2 = controlPoint.lockedPosOnCanvas!!
			lockedPosOnCanvas.x = posOnCanvas.x
			lockedPosOnCanvas.y = posOnCanvas.y
		}
	}

	override val pos: GVector2
		get() {
			return controlPoint.getPos().deepCopy() as GVector2
		}

	// このオブジェクトの座標は変えない
	override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
		throw UnsupportedOperationException("not implemented : ")
	}

	// ドラッグの主体となるオブジェクトを返す
	override val owner: Any
		get() = controlPoint.getOwner()

	//　ドラッグ中の座標を返す

		//ドラッグ中の座標が設定されていない場合、control pointの現在の座標を返す
		override fun getPosOnCanvas(): GVector2 {
				if (isDebugLogOn) AppLogger.instance.debug("curMoveToPosOnCanvas : " + movePosOnCanvas + "  " + controlPoint.ctrlPtId.debugNo)
				val pos = movePosOnCanvas ?: controlPoint.getPosOnCanvas(model)!!
				return pos.deepCopy() as GVector2

			}

	/** The position on the canvas ([getPosOnCanvas]). */
	val canvasPosition: GVector2
		get() = getPosOnCanvas()

	companion object {
		private var isDebugLogOn = false
		private var debugNoCounter = 0
	}
}

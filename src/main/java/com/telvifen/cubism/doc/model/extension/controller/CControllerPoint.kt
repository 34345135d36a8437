/*
 * Stores a controller curve point as serialized canvas x and y with its own ID. A transient lock
 * position overrides the reported canvas position during a drag, and the transient _curve link
 * lets getOwner reach the curve's extension.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CExtensionGuid

/**
 * コントローラの曲線の制御点（キャンバス座標）。
 */
@SerializableClass
class CControllerPoint() : ICopyable {

    @Serialize
    var ctrlPtId: CExtensionGuid = CExtensionGuid()

    @Serialize
    var x: Float = 0f

    @Serialize
    var y: Float = 0f

    /** ドラッグ中に位置を固定しているとき、その位置 */
    @DontSerialize
    @Transient
    var lockedPosOnCanvas: GVector2? = null

    /** この点を持つ曲線 */
    @DontSerialize
    @Transient
    var _curve: CControllerCurve? = null

    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }

    /**
     * Builds a new vector on each call, so changing the result does not move the point.
     */
    fun getPos(): GVector2 = GVector2(x, y)

    fun setPos(pos: GVector2) {
        x = pos.x
        y = pos.y
    }

    /** キャンバスでの位置（固定中はその位置） */
    fun getPosOnCanvas(model: CModel): GVector2? = lockedPosOnCanvas?.let { GVector2(it.x, it.y) } ?: getPos()

    /** この点を持つコントローラ（拡張） */
    fun getOwner(): Any = _curve?._extension ?: this

    /**
     * Copies only the ID and coordinates; the lock position and the curve link are left as they
     * were.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CControllerPoint
        ctrlPtId = if (param.isDuplicate()) CExtensionGuid() else src.ctrlPtId
        x = src.x
        y = src.y
    }
}

/*
 * Adds a coordinate type to drawable forms. It defaults to CoordType.deformerLocal() and is
 * skipped by serialization, so reinit is how the value reaches a copy.
 */
package com.telvifen.cubism.doc.model.drawable

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.doc.CoordType
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass

/**
 * 描画オブジェクトのフォーム。点はサブクラスが持つ。
 */
@SerializableClass
abstract class ACDrawableForm : ACForm() {

    /** 座標の種類（補間の後や変形の後に設定する） */
    @DontSerialize
    @Transient
    @get:JvmName("coordType_")
    @set:JvmName("coordType_")
    var coordType: CoordType = CoordType.deformerLocal()

    fun setCoordType(type: CoordType) {
        coordType = type
    }

    /**
     * coordType is copied only from another ACDrawableForm; otherwise the current value stays.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        (source as? ACDrawableForm)?.let { coordType = it.coordType }
    }
}

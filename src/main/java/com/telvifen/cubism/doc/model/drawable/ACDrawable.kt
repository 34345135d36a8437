/*
 * Exposes a drawable's runtime state by reading its ACDrawableSource for identity, target deformer
 * and visibility, and its calculatedForm for draw order and opacity. Only isClipper is stored
 * here, and it is excluded from serialization.
 */
package com.telvifen.cubism.doc.model.drawable

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid

/**
 * 描画オブジェクトの実行時のインスタンス。形はサブクラスが描く。
 */
abstract class ACDrawable : ACParameterControllable {

    constructor() : super()

    constructor(model: CModel, source: ACDrawableSource) : super(model, source)

    /**
     * Casts the stored source; any other type throws ClassCastException.
     */
    override val source: ACDrawableSource
        get() = get_source() as ACDrawableSource

    override val guid: CDrawableGuid
        get() = source.guid

    override val id: CDrawableId
        get() = source.id

    /**
     * The JvmName rename frees the plain getter name for the explicit getTargetDeformerGuid below.
     */
    @get:JvmName("targetDeformerGuid_")
    val targetDeformerGuid: CDeformerGuid
        get() = source.targetDeformerGuid

    fun getTargetDeformerGuid(): CDeformerGuid = targetDeformerGuid

    /** ほかのオブジェクトのマスクとして描くとき true */
    @DontSerialize
    @Transient
    @get:JvmName("isClipper_")
    @set:JvmName("setClipper_")
    var isClipper: Boolean = false

    /**
     * The renamed accessors leave isClipper and setClipper free for these explicit methods.
     */
    fun isClipper(): Boolean = isClipper

    fun setClipper(value: Boolean) {
        isClipper = value
    }

    /** 描画順（計算したフォームの描画順） */
    val drawOrder: Int
        get() = calculatedForm.drawOrder

    /** Whether the drawable is seen at all (its calculated opacity is above 0). */
    fun hasNonZeroOpacity(): Boolean = calculatedForm.opacity > 0f

    /** Whether the drawable and the parts above it are shown. */
    val isVisible: Boolean
        get() = source.isVisibleInHierarchy()
}

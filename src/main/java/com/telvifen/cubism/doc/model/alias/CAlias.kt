/*
 * Runtime alias built from a CAliasSource. guid and id read through to the source, and
 * getReferenceObject looks up the source's reference guid in the model on every call. When built
 * with a model, the interpolated form is a CAliasForm linked to the source. Animated forms are
 * stored by casting. The point queries always report nothing.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CAliasId
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAliasGuid

/**
 * エイリアスの実行時のインスタンス: 参照先のオブジェクトをもう一度、自分の位置（描画順）と
 * 不透明度・色で描く。
 */
class CAlias : ACParameterControllable {

    constructor() : super()

    constructor(model: CModel, source: CAliasSource) : super(model, source) {
        // Replaces the unlinked default form with one tied to this source.
        interpolatedForm = CAliasForm(source)
    }

    override val source: CAliasSource
        get() = get_source() as CAliasSource

    override val guid: CAliasGuid
        get() = source.guid

    override val id: CAliasId
        get() = source.id

    override var interpolatedForm: CAliasForm = CAliasForm()

    override var animatedForm: CAliasForm? = null

    override var localAnimatedForm: CAliasForm? = null

    /** 参照先のインスタンス（無ければ null） */
    fun getReferenceObject(): ACParameterControllable? = model.getObject(source.referenceObjectGuid)

    override fun setAnimatedForm(form: ACForm?) {
        // Null clears the form; a form of another type fails the cast.
        animatedForm = form as CAliasForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CAliasForm?
    }

    /** エイリアスは自分の点を持たない */
    override fun getAllPointRefEx(): List<IPointRefEx> = emptyList()

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? = null

    /**
     * Leaves ret unchanged, so a range query finds no alias points.
     */
    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
    }
}

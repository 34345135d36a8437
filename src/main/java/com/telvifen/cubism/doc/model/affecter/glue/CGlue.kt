/*
 * Runtime glue instance. Its interpolated form starts as a copy of the source's first keyform, or
 * as a form built from the source when there is none. reinitForms resets it that way and clears
 * both animated forms. It has no points of its own, so point lookups and hit tests return nothing.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.ACAffecter
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2

/**
 * 接着の実行時のインスタンス。点を引き寄せるのはモデルの更新（変形の後のアフェクタの適用）。
 */
class CGlue : ACAffecter {

    constructor() : super()

    constructor(model: CModel, source: CGlueSource) : super(model, source) {
        interpolatedForm = newForm(source)
    }

    override val source: CGlueSource
        get() = get_source() as CGlueSource

    override var interpolatedForm: CGlueForm = CGlueForm()

    override var animatedForm: CGlueForm? = null

    override var localAnimatedForm: CGlueForm? = null

    override fun setAnimatedForm(form: ACForm?) {
        // The cast accepts null, but a non-null form of another type throws ClassCastException.
        animatedForm = form as CGlueForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CGlueForm?
    }

    /**
     * The base reinit runs first, then the form is rebuilt and animated forms from the previous
     * state are dropped.
     */
    override fun reinitForms() {
        super.reinitForms()
        interpolatedForm = newForm(source)
        animatedForm = null
        localAnimatedForm = null
    }

    private fun newForm(source: CGlueSource): CGlueForm =
        source.keyforms.firstOrNull()?.copy() as CGlueForm? ?: CGlueForm(source)

    /** 接着は自分の点を持たない（点はアートメッシュのもの） */
    override fun getAllPointRefEx(): List<IPointRefEx> = emptyList()

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? = null

    /**
     * Leaves ret unchanged, since glue has no points to report.
     */
    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
    }
}

/*
 * Maps points between an owner's local and canvas space by adding the offset between its
 * pre-animation form and its animated form at a given index. Local-to-canvas takes the offset from
 * the pre-animation form to the animated one, canvas-to-local the reverse; with no animated form
 * the point passes through unchanged.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2

/**
 * ACParameterControllable のローカル・キャンバス変換を、フォームアニメ状態の値を使って行う
 */
class FormCanvasTransform(private val owner:ACParameterControllable) : ITransformBetweenLocalAndCanvas {

    override fun transformLocalToCanvas(posOnLocal:GVector2, result:GVector2?, index:Int):GVector2? {
       val preAnimateForm = owner.preAnimateForm
       // Without an animated form the point is copied into result if one is given, but the input
       // object itself is returned.
       val currForm = owner.animatedForm ?: run {
           result?.apply { x = posOnLocal.x; y = posOnLocal.y }
           return posOnLocal
       }

        return applyFormDelta(posOnLocal, index, preAnimateForm, currForm, result)
    }

    override fun transformCanvasToLocal(posOnCanvas:GVector2, result:GVector2?, index:Int):GVector2? {
       val preAnimateForm = owner.preAnimateForm
       val currForm = owner.animatedForm ?: run {
           result?.apply { x = posOnCanvas.x; y = posOnCanvas.y }
           return posOnCanvas
       }

        return applyFormDelta(posOnCanvas, index, currForm, preAnimateForm, result)
    }

    private fun applyFormDelta(posOnLocal:GVector2, index:Int, getFrom:ACForm, applyTo:ACForm, result:GVector2?):GVector2? {
        val delta = getFormDelta(index, getFrom, applyTo) ?: return result

        // The delta is added to result when supplied, otherwise to posOnLocal.reflectCopy().
        return (result ?: posOnLocal.reflectCopy())
                .also { it.add_(delta) }
    }

    private fun getFormDelta(index:Int, getFrom:ACForm, applyTo:ACForm):GVector2? {
        return getFrom.getPosOnLocalDiffVector2(owner.model, index, applyTo)
    }
}

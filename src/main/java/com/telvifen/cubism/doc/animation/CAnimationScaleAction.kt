/*
 * On each window event, rescales Bezier keyframe values of every given float attribute: each
 * point's anchor and any previous or next handle above 1.0 is multiplied by 0.01 while the boolean
 * reference is true, or clamped to 1.0 when false.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.ui.window.WindowEvent
import kotlin.jvm.internal.Ref

internal class CAnimationScaleAction(
    private val list: List<CMvAttrF>,
    private val ref: Ref.BooleanRef) : (WindowEvent) -> Unit {

    override fun invoke(p1: WindowEvent) {
        OnEvent(p1)
    }

    private fun OnEvent(e: WindowEvent) {
        for (f in list) {
            val val_ = 0.01
            // The cast throws if valueData is null or not a CMutableSequence.
            val mSeq:CMutableSequence = f.valueData!! as CMutableSequence
            val pp:Array<CBezierPt> = mSeq.points
            for (p in pp) {
                p.anchor.apply {
                    // Example: 250.0 becomes 2.5 with the flag true and 1.0 with it false; values
                    // at or below 1.0 stay unchanged.
                    if(doubleValue > 1.0){
                        doubleValue = if(ref.element)doubleValue * val_ else 1.0
                    }
                }
                p.prev?.apply {
                    if(doubleValue > 1.0){
                        doubleValue = if(ref.element)doubleValue * val_ else 1.0
                    }
                }
                p.next?.apply {
                    if(doubleValue > 1.0){
                        doubleValue = if(ref.element)doubleValue * val_ else 1.0
                    }
                }
            }
        }
    }
}

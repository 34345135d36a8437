/*
 * Invoking it sets the boolean in the given reference back to false.
 */
package com.telvifen.cubism.doc.animation

import kotlin.jvm.internal.Ref

internal class CAnimationResetAction(private val ref:Ref.BooleanRef):() -> Unit{

    override fun invoke() {
        reset()
    }

    private fun reset(){
        ref.element = false
    }
}

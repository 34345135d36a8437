/*
 * When invoked as a no-argument function, casts the handle's target deformer source to
 * ACDeformerSource and passes it to WarpDeformerUtil.applyWarp.
 */
package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.WarpDeformerUtil

internal class WarpDeformerApplyKAction(private val handle: DeformerHolderK) :
    () -> Unit {

    private fun applyWarp() {
        WarpDeformerUtil.applyWarp(
            handle
                .targetDeformer().source as ACDeformerSource
        )
    }

    override fun invoke() {
        applyWarp()
    }
}

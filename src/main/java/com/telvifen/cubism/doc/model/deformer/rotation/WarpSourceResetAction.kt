/*
 * When invoked, casts the owner node's target source to ACDeformerSource, throwing for other
 * types, and hands it to WarpSourceOperations.instance.execute.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource

internal class WarpSourceResetAction(private val owner: TreeItem.Node) : () -> Unit {
    override fun invoke() {
        com.telvifen.cubism.doc.model.deformer.warp.WarpSourceOperations.instance.execute(owner.target().getSource() as ACDeformerSource);
    }
}

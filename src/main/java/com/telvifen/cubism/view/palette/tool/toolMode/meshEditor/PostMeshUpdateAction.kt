/*
 * A callable that runs AutoMeshUtil_InMeshEditor.postUpdateMesh for its pack only when the
 * adjustment phase reports ending or updated.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.event.AdjustmentPhase

internal class PostMeshUpdateAction(private val phase: AdjustmentPhase, private val pack: CECompletePack) : Function0<Unit> {

    override fun invoke() {
        if (phase.isEndingOrUpdated) {
            AutoMeshUtil_InMeshEditor.postUpdateMesh(pack)
        }
    }
}

/*
 * Appends the opacity of each visited form to a Float list the caller owns. Warp deformer,
 * rotation deformer, art mesh, art path and part forms each add one value, and any other type is
 * skipped. The list can therefore end up shorter than the number of forms visited.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.parts.CPartForm

internal class OpacityCollector(private val target: MutableList<Float>) : (ACForm) -> Unit {
    override fun invoke(value: ACForm) {
        when (value) {
            is CWarpDeformerForm -> target.add(value.opacity)
            is CRotationDeformerForm -> target.add(value.opacity)
            is CArtMeshForm -> target.add(value.opacity)
            is CArtPathForm -> target.add(value.opacity)
            is CPartForm -> target.add(value.opacity)
        }
    }
}

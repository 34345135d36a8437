/*
 * Appends the multiply color of each visited form to a list the caller owns. Warp deformer,
 * rotation deformer, art mesh, art path and part forms each add one entry, and other form types
 * add nothing. Its (ACForm) -> Unit shape lets it be passed wherever a per-form function is
 * expected.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.parts.CPartForm
import com.telvifen.type.CFloatColor

internal class MultiplyColorCollector(private val target: MutableList<CFloatColor>) : (ACForm) -> Unit {
    override fun invoke(value: ACForm) {
        @Suppress("NAME_SHADOWING", "UNUSED_VARIABLE")
        when (val value = value) {
            is CWarpDeformerForm -> target.add(value.multiplyColor)
            is CRotationDeformerForm -> target.add(value.multiplyColor)
            is CArtMeshForm -> target.add(value.multiplyColor)
            is CArtPathForm -> target.add(value.multiplyColor)
            is CPartForm -> target.add(value.multiplyColor)
        }
    }
}

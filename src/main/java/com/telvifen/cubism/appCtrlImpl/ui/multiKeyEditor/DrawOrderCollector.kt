/*
 * Appends the draw order of each visited form to a list the caller owns. Only part, art mesh and
 * art path forms add an entry, and any other form type is skipped silently.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.parts.CPartForm

internal class DrawOrderCollector(private val target: MutableList<Int>) : (ACForm) -> Unit {
    override fun invoke(value: ACForm) {
        when (value) {
            is CPartForm -> target.add(value.drawOrder)
            is CArtMeshForm -> target.add(value.drawOrder)
            is CArtPathForm -> target.add(value.drawOrder)
        }
    }
}

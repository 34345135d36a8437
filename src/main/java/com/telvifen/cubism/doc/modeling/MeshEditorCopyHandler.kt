/*
 * Callback that marks the incoming action as cancelable, then has the atlas builder copy the mesh
 * of the held mesh editor.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.doc.modeling.util.AtlasBuilder
import com.telvifen.util.async.ActionCallback

internal class MeshEditorCopyHandler(
    private val editor: CModelingEditMode_MeshEditor
) : (ActionCallback) -> Unit {

    override fun invoke(p1: ActionCallback) {
        p1.setCancelable(true)

        AtlasBuilder.copyMesh(editor)
    }

}

package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * A tool of the art path group ([ToolGroup_ArtPath]).
 */
@NotSerializableClass
@DontObfuscate
abstract class ArtPathToolBase(name: String) : AToolMode(name) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_ArtPath

    /**
     * Art paths need a model whose target version has them: on another model the user is asked,
     * once per model, to raise the version ([ArtPathVersionChecker]).
     */
    override fun initialize(ctrl: CEAppCtrl) {
        // The superclass call comes first, so ctrl is set before the check uses it.
        super.initialize(ctrl)
        // Only the main modeling edit mode checks the version; other edit modes skip it.
        if (ctrl.completePack.currentEditMode is CModelingEditMode_Main) {
            ArtPathVersionChecker.checkArtPathModel(ctrl.completePack)
        }
    }
}

package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.TreeAccess

/**
 * The texture editor of a [CModelingDocument]: the model images and texture atlases of the model
 * are arranged here. It selects objects of the model like the modeling mode and keeps an undo
 * history of its own.
 */
class CModelingEditMode_TextureEditor(
    completePack: CECompletePack,
    doc: CModelingDocument
) : CModelingEditMode_Base(completePack, doc) {

    /**
     * Also used as the label of the tree access below.
     */
    override val editModeName: String = "Texture Editor"

    /**
     * The main modeling selector on the document, so objects are selected as in the modeling mode.
     */
    @HideInInspector
    override val selector: CModelingSelector_Main = CModelingSelector_Main(doc)

    @HideInInspector
    override val treeAccess: TreeAccess = EditModeTreeAccess(this, editModeName)
}

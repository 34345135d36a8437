/*
 * Wraps a model image as a project tree node. Its children are one input wrapper per key of its
 * input filter's image-to-layer map, made anew on each call.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 * プロジェクトツリーのモデル画像のノード: a model image, with the layered images it can show under
 * it (one of them is the current one).
 */
class PJWrapper_ModelImageWrapper(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
    @HideInInspector val modelImage: CModelImage,
) : ICTreeAccessible {

    val guid get() = modelImage.guid

    override val treeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = modelImage.name

        // Uses icon16 when it is not null, else the default icon of the base tree access.
        override fun getIcon(selector: TreeSelector): CIcon = modelImage.icon16 ?: super.getIcon(selector)

        override fun getChildren(selector: TreeSelector): List<*> =
            modelImage.inputFilterEnv.layerInputData?.imageToLayerInput?.keys?.map {
                PJWrapper_ModelImageInputWrapper(ctrl, doc, modelImage, it)
            } ?: emptyList<Any>()
    }

    override fun toString(): String = modelImage.name
}

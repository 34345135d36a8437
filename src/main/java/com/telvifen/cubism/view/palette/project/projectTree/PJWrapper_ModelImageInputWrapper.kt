/*
 * Wraps one layered image guid that a model image can use as input, as a leaf of the project tree.
 * Its text looks the guid up among the document's raw images and marks the guid the model image
 * currently uses. The menu either makes this guid current or removes it from the model image, and
 * both items are disabled when it is already current.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのモデル画像の入力のノード: one layered image [guid] a model image can show;
 * its menu makes it the current one or removes it.
 */
open class PJWrapper_ModelImageInputWrapper(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
    @HideInInspector val modelImage: CModelImage,
    @HideInInspector val guid: CLayeredImageGuid,
) : ICTreeAccessible {

    /**
     * Compared against the input filter on every read, so menu state and text follow changes
     * without rebuilding the node.
     */
    private val isCurrent: Boolean
        get() = modelImage.inputFilterEnv.currentImageGuid == guid

    override val treeAccess = object : TreeAccess(this) {
        // Falls back to the guid's own text when no raw image has this guid. A " *" is appended
        // while it is the current one.
        override fun getText(selector: TreeSelector): String =
            (doc.modelSource.textureManager.rawImages.firstOrNull { it.image.guid == guid }?.image?.name ?: guid.toString()) +
                if (isCurrent) " *" else ""

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.addItem(CMenuItem(Messages.identity("Use this image")).also { item ->
                item.isEnabled = !isCurrent
                item.addOnAction(ChangeImageGuidAction(this@PJWrapper_ModelImageInputWrapper))
            })
            menu.addItem(CMenuItem(Messages.identity("Remove")).also { item ->
                item.isEnabled = !isCurrent
                // Removal goes through ProjectTreeActions.removeImageGroup, then the selector is
                // updated so the tree reflects the change.
                item.addOnAction {
                    ProjectTreeActions.removeImageGroup(ctrl, doc, modelImage, guid)
                    selector.update()
                }
            })
            return true
        }
    }
}

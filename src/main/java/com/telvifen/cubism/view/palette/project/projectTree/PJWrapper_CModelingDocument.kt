/*
 * Wraps a modeling document as a project tree node with two folder children. One holds wrappers of
 * the texture manager's raw images, the other wrappers of its model image groups, and both are
 * rebuilt on each getChildren call. The menu opens the document by switching the current view
 * context, saves it, or reveals its file.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのモデルのノード: a modeling document, with its raw images and model image
 * groups under it.
 */
class PJWrapper_CModelingDocument(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector override val doc: CModelingDocument,
) : IPJWrapper_ModelData<CModelingDocument>, com.telvifen.inspector.inspectorTree.ICTreeAccessible {

    override fun unwrap(): CModelingDocument = doc

    /** Makes a view of the document the current view. */
    fun activate() {
        // Leaves the current view alone when it already belongs to this document. Otherwise it
        // switches to the document's first view, and it does nothing when the document has no
        // views.
        if (doc.viewContexts.indexOf(ctrl.currentViewContext) < 0 && doc.viewContexts.isNotEmpty()) {
            ctrl.currentViewContext = doc.viewContexts[0]
        }
    }

    override val treeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String =
            doc.fileName + if (doc.isModifiedAfterSaving) " *" else ""

        // Each call makes new folder and wrapper objects, so the lists follow images or groups
        // added or removed since the last call.
        override fun getChildren(selector: TreeSelector): List<*> {
            val textures = doc.modelSource.textureManager
            return listOf(
                List_TreeAccessible(Messages.translate("CUB3-0308"), textures.rawImages.map { PJWrapper_RawImageFileWrapper(ctrl, doc, it) }),
                List_TreeAccessible(Messages.translate("CUB3-0309"), textures.modelImageGroups.map { PJWrapper_ModelImageGroupWrapper(ctrl, doc, it) }),
            )
        }

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.addItem(CMenuItem(Messages.identity("Open")) { activate() })
            val self = this@PJWrapper_CModelingDocument
            menu.addItem(CMenuItem(Messages.identity("Save"), onAction = DocumentSaveHandler(self, selector)))
            // Show in folder is disabled while doc.file is null, such as for a document that has
            // no file yet.
            menu.addItem(CMenuItem(Messages.identity("Show in folder"), onAction = RevealDocumentFileHandler(self)).also { item ->
                item.isEnabled = doc.file != null
            })
            return true
        }
    }

    override fun toString(): String = doc.fileName
}

/*
 * Collects the parts whose parent was chosen and applies all the moves inside one edit. It
 * attaches a view-refresh listener to that edit before closing it.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CDeformerGuid

/**
 * 顔の部位のデフォーマをデフォーマのツリーに組む：[parts] の各部位のデフォーマを、[parents] でその部位に
 * 選んだデフォーマの下へ、キャンバス上の形を保ったまま移す（一つの編集）。親を選んでいない部位は動かさない。
 */
internal class TreeItem(
    private val pack: CECompletePack,
    private val model: CModel,
    private val main: CModelingEditMode_Main,
    private val parents: Map<ExtendedFacePart, CDeformerGuid?>,
    private val parts: Map<ExtendedFacePart, AutoFaceDialog.MotionSyncPresetDialog>
) {
    fun execute() {
        // Parts with no entry in parents, or a null entry, drop out here.
        val moves = parts.mapNotNull { (part, entry) -> parents[part]?.let { entry.source to it } }
        // With nothing to move, no edit is opened.
        if (moves.isEmpty()) return
        val undo = main.beginEdit("Set Face Deformer Parents")
        moves.forEach { (source, guid) -> DeformerCommands.setParentDeformer(model, source, guid, undo) }
        // Undo and redo move the deformers back and forth, so the view is refreshed after each.
        undo.addUndoRedoListener { SideResolver.updateView(pack, main) }
        // The listener is attached before endEdit, while the edit is still open.
        main.endEdit()
    }
}

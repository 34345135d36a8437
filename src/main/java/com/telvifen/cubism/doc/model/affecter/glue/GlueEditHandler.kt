/*
 * Connects a CGlueSource to the parameter-controllable editing framework, serving it as the
 * handler's source and owning one GlueSelection built from this handler. Its undo factories group
 * the glue's basic-setting, keyform-grid and keyform undoables under the given name. hitTest
 * always returns null, so picking never goes through this handler.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import app.text.Messages

class GlueEditHandler(val glueSource: CGlueSource) : ACParameterControllableHandler() {

    val glueSelection: GlueSelection = GlueSelection(this)

    override fun getSource(): ACParameterControllableSource = glueSource

    fun glueSource(): CGlueSource = glueSource

    override fun getSelection(): ACParameterControllableSelection = glueSelection

    override fun hitTest(lookup: ActionFormLookup, point: GVector2, threshold: Float): ControllableHit? = null

    override fun getBounds() = Unit

    /**
     * Children are added in the order basic settings, keyform grid source, keyforms.
     */
    override fun createUndo_forAllEdit(name: String): ACUndoable {
        return GroupUndo(name).apply {
            this += createUndo_forBasicSetting(Messages.translate("CUB3-0102"))
            this += createUndo_forKeyformGridSourceEdit(Messages.translate("CUB3-0103"))
            this += createUndo_forKeyformEdit(Messages.identity("キーフォームの変更"))
        }
    }

    /**
     * Same grouping as createUndo_forAllEdit, without the keyform-grid step.
     */
    fun createUndo_forBasicAndKeyformEdit(name: String): ACUndoable {
        return GroupUndo(name).apply {
            this += createUndo_forBasicSetting(Messages.translate("CUB3-0102"))
            this += createUndo_forKeyformEdit(Messages.identity("キーフォームの変更"))
        }
    }

    override fun createUndo_forBasicSetting(name: String): ACUndoable {
        return glueSource.createUndoable_forBasicSettings(name)
    }

    /**
     * Adds one SimpleUndo per keyform of the glue. With no keyforms, the group is empty.
     */
    override fun createUndo_forKeyformEdit(name: String): ACUndoable = GroupUndo(name).apply {
        for (keyform in glueSource.keyforms) {
            this += SimpleUndo(Messages.identity("Keyformの更新"), keyform)
        }
    }
}

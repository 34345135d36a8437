/*
 * Selects the controllable picked from a context menu, first making a hidden or locked target
 * editable after the user confirms. When the source is not editable in the hierarchy, one of three
 * cases applies: hidden and locked, only hidden, or only locked. Each case asks a yes/cancel
 * question; on yes it clears the matching flags on the source and its ancestors, and on cancel it
 * returns without selecting. Afterwards the selection, action form, palettes and parameters are
 * updated in a fixed sequence.
 */
package com.telvifen.cubism.view.context

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.UUOption

internal class SelectAndRevealTarget(
    private val controllable: ACParameterControllable,
    private val actionForm: ActionFormLookup,
    private val menu: ModelingContextMenu,
    private val item: CMenuItem
) : (ActionEventWrapper) -> Unit {
    private fun selectAndRevealTarget(event: ActionEventWrapper) {
        val source = controllable.source.selectionObject.source
        // A hidden or locked target is only selected after the user agrees to show/unlock it
        if (!source.isEditableInHierarchy) {
            if (!source.isVisibleInHierarchy && source.isLockedInHierarchy) {
                if (UUOption.instance.confirmYesCancel(Messages.instance.translate("CUB3-1266"))) {
                    source.locked = false
                    source.visible = true
                    // Parent deformers are only made visible and are never unlocked, while every
                    // entry of allParents gets both flags cleared.
                    val i = source.allParentDeformers.iterator()
                    while (i.hasNext()) {
                        val d = i.next()
                        d.visible = true
                    }
                    val parentIterator = source.allParents.iterator()
                    while (parentIterator.hasNext()) {
                        val g = parentIterator.next()
                        g.locked = false
                        g.visible = true
                    }
                } else {
                    return
                }
            } else if (!source.isVisibleInHierarchy) {
                if (UUOption.instance.confirmYesCancel(Messages.instance.translate("CUB3-1267"))) {
                    source.visible = true
                    val i = source.allParentDeformers.iterator()
                    while (i.hasNext()) {
                        val d = i.next()
                        d.visible = true
                    }
                    val parentIterator = source.allParents.iterator()
                    while (parentIterator.hasNext()) {
                        val g = parentIterator.next()
                        g.visible = true
                    }
                } else {
                    return
                }
            } else if (source.isLockedInHierarchy) {
                if (UUOption.instance.confirmYesCancel(Messages.instance.translate("CUB3-1237"))) {
                    source.locked = false
                    val i = source.allParents.iterator()
                    while (i.hasNext()) {
                        val g = i.next()
                        g.locked = false
                    }
                } else {
                    return
                }
            }
        }
        // Reached when the source was already editable, a prompt was accepted, or no case applied;
        // the form's isMultiSelect flag is passed to select unchanged.
        actionForm.selectionManager().select(controllable.source.selectionObject, actionForm.isMultiSelect)
        actionForm.refresh()
        // The clicked menu item goes to the update manager before the part palette, the deformer
        // palette and the parameters are updated.
        menu.completePack.updateManager.updateSelectionBySelectorSelected(item)
        menu.completePack.updatePartPalette()
        menu.completePack.updateDeformerPalette()
        menu.completePack.updateManager.updateParameter()
    }

    override fun invoke(event: ActionEventWrapper) {
        selectAndRevealTarget(event)
    }
}

/*
 * Marks every timeline row as shy. It empties the shared shy target list, then walks the
 * attribute, parameter folder and form edit folder rows. For each one it sets the model's shy
 * mode, turns the shy button on and records the row's edit panel as a target.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.event.ActionEventWrapper

internal class ShyAllRows : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) {
        shyAllRows(e)
    }

    private fun shyAllRows(e: ActionEventWrapper) {
        // Clearing first means a row that was already shy is not added a second time.
        TimelineState.shyTargets.clear()
        (TimelineState.attributeRows).forEach {
            it.attr.setShyMode(true)
            if (it is CombinedAttributeRowPanel) {
                // Combined rows carry a second attribute; when it is null it is skipped.
                it.attrSec?.setShyMode(true)
            }
            it.shyButton.setState(CTwoStateIconButton.State.on())
            TimelineState.shyTargets.add(it.editRow)
        }
        (TimelineState.parameterFolderRows).forEach {
            it.mvParameterGroup.setShyMode(true)
            it.shyButton.setState(CTwoStateIconButton.State.on())
            TimelineState.shyTargets.add(it.editPanel)
        }
        (TimelineState.formEditFolderRows).forEach {
            it.mvPart.setShyMode(true)
            it.shyButton.setState(CTwoStateIconButton.State.on())
            TimelineState.shyTargets.add(it.editPanel)
        }
    }

}

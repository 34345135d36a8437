package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog

/**
 * オブジェクトの一覧: lists every object of [modelSource] with a check box. The objects in
 * [parameters] are checked when the dialog opens; OK hands the checked objects, in model order, to
 * the action given to [setOnApply].
 */
class ParameterListSyncDialog(private val modelSource: CModelSource, owner: CWindow) : ParameterListModel {

    /** The checked objects. */
    val parameters: MutableList<ACParameterControllableSource> = ArrayList()

    private val dialog = OkCancelDialog(Messages.identity("Objects"), owner = owner.jWindow)

    /**
     * Keeps the model's object order, so the list handed on OK is in model order, whatever order
     * parameters had.
     */
    private val checkBoxes = LinkedHashMap<ACParameterControllableSource, CCheckBox>()

    private var onApply: ((List<ACParameterControllableSource>) -> Unit)? = null

    init {
        val list = CVBox()
        for (obj in modelSource.allObjects) {
            val check = CCheckBox("${obj.nameOrIdString}  (${obj.id.idString})")
            checkBoxes[obj] = check
            list.unaryPlus(check)
        }
        val scroll = CScrollPane(list)
        scroll.margin = CInsets(5, 10, 5, 10)
        dialog.setContent(scroll)
        dialog.jDialog.setSize(360, 480)
        dialog.setOnConfirm {
            parameters.clear()
            // parameters is replaced by the checked objects only on confirm.
            parameters.addAll(checkBoxes.filterValues { it.isSelected }.keys)
            // The action gets a copy, so later changes to parameters don't reach it.
            onApply?.invoke(parameters.toList())
        }
    }

    override fun parameters(): MutableList<ACParameterControllableSource> = parameters

    override fun applyChanges() {
        // Objects in parameters that are not in the model are ignored.
        for ((obj, check) in checkBoxes) check.isSelected = obj in parameters
    }

    fun setOnApply(action: (List<ACParameterControllableSource>) -> Unit) {
        onApply = action
    }

    /** Opens the dialog below [anchor], with the objects of [parameters] checked. */
    fun show(anchor: CWidget) {
        // Checks are reset from parameters on each opening, so clicks from a cancelled opening are
        // dropped.
        applyChanges()
        // Without a screen location the dialog keeps its previous position.
        anchor.locationOnScreen?.let { dialog.setLocation(it.x, it.y + anchor.height) }
        dialog.show()
    }
}

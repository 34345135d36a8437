package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.inspector.editPalette.Parameter_wrapperForInspector
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.util.UUOption

/**
 * パラメータの設定ダイアログ: the ID, name, range, default value and repetition of one parameter,
 * edited as in the inspector (each change one undoable edit).
 */
object ParameterDialogs {
    /** Shows the settings of [parameter]; without one the user is told to select a parameter. */
    fun show(parameter: CParameterSource?) {
        if (parameter == null) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0722"))
            return
        }
        // A parameter outside a document has no pack to edit in, so nothing is shown.
        val doc = parameter.modelSource.document ?: return
        val pack = doc.completePack
        // The modelling view's model comes first, then the source's current instance; with
        // neither, nothing opens.
        val model = (pack.currentViewContext as? CEViewContext_ModelingView)?.model ?: parameter.modelSource.currentInstance ?: return
        val inspector = CInspector_Object<Any>(Parameter_wrapperForInspector::class.java, null, false, false, false)
        inspector.setEditMode(pack.currentEditMode)
        inspector.setValueList(listOf(Parameter_wrapperForInspector(pack, model, parameter, parameter)))
        val panel = InspectorPanel(2).also {
            it.addInspector(inspector)
            // Refreshed after the inspector is added, so the panel includes it.
            it.refresh()
        }
        val dialog = OkCancelDialog(parameter.nameOrShortIdString)
        dialog.setContent(CVBox().also {
            it.padding = CInsets(8)
            it.add(panel.widget)
        })
        // Fixed size of 340 by 280.
        dialog.setSize(CSize(340, 280))
        dialog.setLocationRelativeTo(pack.mainFrameCtrl.mainFrame.jWindow)
        dialog.show()
    }
}

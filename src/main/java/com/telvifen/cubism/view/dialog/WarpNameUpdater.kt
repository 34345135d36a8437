/*
 * Sets the warp dialog's name field when invoked. The combo box's current item is put into a
 * translated pattern, and the model handler then turns the result into a unique name. The callback
 * does nothing unless the current document exists and is a modeling document.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.control.CComboBox
import app.text.Messages

internal class WarpNameUpdater(
    private val pack: CECompletePack,
    private val dialog: WarpSettingDialog,
    private val box: CComboBox<String>
) : (String?) -> Unit {
    /**
     * The name is built from box.getSelectedItem(); the selected argument is not read.
     */
    override fun invoke(selected: String?) {
        val document: IDocument = pack.getCurrentDoc() ?: return
        if (document is CModelingDocument) {
            val modelSource: CModelSource = document.getModelSource()
            dialog.nameField.setText(
                modelSource.getHandler()
                    .resolveUniqueName(
                        String.format(
                            Messages.instance.translate("CUB3-0632"),
                            box.getSelectedItem()
                        )
                    )
            )
        }
    }
}

/*
 * Sets a dialog's name field when invoked. The combo box's current item is formatted into a
 * translated pattern, and the model handler then turns the result into a unique name. The callback
 * does nothing if there is no current document or if that document is not a modeling document.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.control.CComboBox
import app.text.Messages

internal class DeformerNameUpdater(
    private val pack: CECompletePack,
    private val dialog: DeformerSettingDialog,
    private val box: CComboBox<String>
) : (String?) -> Unit {
    /**
     * The text comes from box.getSelectedItem(), not from the value passed in.
     */
    override fun invoke(selected: String?) {
        val document: IDocument = pack.getCurrentDoc() ?: return
        if (document is CModelingDocument) {
            val modelSource: CModelSource = document.getModelSource()
            dialog.nameField.setText(
                modelSource.getHandler()
                    .resolveUniqueName(
                        String.format(
                            Messages.instance.translate("CUB3-0622"),
                            box.getSelectedItem()
                        )
                    )
            )
        }
    }
}

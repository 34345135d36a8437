package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.template.copy.PartTemplates
import com.telvifen.cubism.pack.CECompletePack

/**
 * オブジェクトテンプレート: a template made of the selected objects of the current model (opened
 * as a new document).
 */
object ObjectTemplateDialog {
    object Creator {
        fun create(pack: CECompletePack) {
            // Does nothing unless the current document is a modeling document in the main edit
            // mode. The selected objects are passed as they stand, even when none are selected.
            val document = pack.currentDoc as? CModelingDocument ?: return
            val main = document.currentEditMode as? CModelingEditMode_Main ?: return
            PartTemplates.exportTemplate(document.modelSource, main.selector.selectedObjects)
        }
    }
}

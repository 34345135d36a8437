/*
 * Button model whose selected state mirrors whether the current modeling document's source has its
 * default keyform locked.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.modeling.CModelingDocument
import javax.swing.DefaultButtonModel

class CEMainFrameCtrlDefaultKeyformLock(private val ctrl: CEMainFrameCtrl) : DefaultButtonModel() {
    override fun isSelected(): Boolean {
        // Any other document type, or a null document or source, counts as unlocked.
        val z = (ctrl.completePack.getCurrentDoc() as? CModelingDocument)?.modelSource?.isDefaultKeyformLocked ?: false
        if (z)
            stateMask = stateMask or 0x02
        else
            stateMask = stateMask and 0x02.inv()

        return z
    }
}

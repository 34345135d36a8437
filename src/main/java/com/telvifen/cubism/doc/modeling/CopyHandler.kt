/*
 * Callback that marks the incoming action as cancelable, then runs the copy-and-paste utility's
 * paste on the held edit mode.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.doc.modeling.util.ModelingUtil_CopyAndPaste
import com.telvifen.util.async.ActionCallback

internal class CopyHandler(
    private val editMode: CModelingEditMode_Main
) : (ActionCallback) -> Unit {

    override fun invoke(p1: ActionCallback) {
        p1.setCancelable(true)

        ModelingUtil_CopyAndPaste.paste(editMode)
    }

}

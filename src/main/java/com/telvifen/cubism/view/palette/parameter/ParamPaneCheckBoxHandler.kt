/*
 * A checkbox action handler that may run ExtensionInterpolationValidator.canOpen for the pack. The
 * check depends on the box's state and on the builder's options, read when the action fires.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.parameter.dialog.ExtensionInterpolationValidator
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

class ParamPaneCheckBoxHandler(
    private val box: CCheckBox,
    private val builder: ParamPaneBuilder,
    private val pack: CECompletePack
) : Function1<ActionEventWrapper, Unit> {

    override fun invoke(event: ActionEventWrapper) {
        // The validator runs only when the box is now selected and the builder's options are
        // disabled. Unchecking the box, or having the options already enabled, does nothing.
        if (this.box.isSelected && !builder.options.isEnabled) {
            ExtensionInterpolationValidator.canOpen(pack)
        }
    }
}

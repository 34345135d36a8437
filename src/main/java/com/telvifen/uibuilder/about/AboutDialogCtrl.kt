/*
 * Loads About.cx as a CFrame and appends a marker to labelMain's text; loadCX is routed through
 * loadFrame.
 */
package com.telvifen.uibuilder.about

import com.telvifen.ui.control.CLabel
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.window.CFrame
import com.telvifen.util.DebugUtil

class AboutDialogCtrl : CXLoadable("About.cx") {

    @CX
    lateinit var labelMain: CLabel

    fun loadFrame(): CFrame {
        // Calls the superclass loader directly, because this.loadCX would loop back into
        // loadFrame.
        val frame = super.loadCX() as CFrame
        DebugUtil.logAssertionError(labelMain != null)
        labelMain.text += "#CUSTOM!!#"
        return frame
    }

    override fun loadCX(): Any? {
        return this.loadFrame()
    }

    companion object;
}

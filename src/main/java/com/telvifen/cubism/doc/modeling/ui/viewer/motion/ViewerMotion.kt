/*
 * Base for viewer motions in which any frame matches, each instance owns an option queue, and
 * subclasses write their pose into the parameter set in apply.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.ui.OptionHolder

abstract class ViewerMotion : IndexedMotion {

    private var index: Int = 0

    override fun matches(frame: Int): Boolean = true

    override fun setIndex(index: Int) {
        this.index = index
    }

    val queue = OptionHolder()

    abstract fun apply(viewerData: ViewerData, parameters: CParameterSet)
}

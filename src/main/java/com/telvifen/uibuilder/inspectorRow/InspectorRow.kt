package com.telvifen.uibuilder.inspectorRow

import com.telvifen.ui.CWidget

/**
 * A named inspector entry that supplies one editor widget. The name is empty unless overridden, and
 * full width is false unless isFullWidth is overridden.
 */
abstract class InspectorRow<T> {
    open val name: String = ""
    private val fullWidth = false

    abstract fun getWidget(): CWidget

    open fun isFullWidth(): Boolean {
        return fullWidth
    }

}

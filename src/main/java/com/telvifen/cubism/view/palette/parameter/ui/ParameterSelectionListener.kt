/*
 * Exposes a current index and accepts new ones, as divider drags use.
 */
package com.telvifen.cubism.view.palette.parameter.ui

interface ParameterSelectionListener {
    val selectedIndex: Int

    fun notifySelection(kind: Int, notify: Boolean)
}

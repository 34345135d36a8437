/*
 * No-argument callback that refreshes the given CFloatColorSelectableForObjectUiFactory by calling
 * its updateWidget.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

internal class FloatColorUpdateAction(private val target: CFloatColorSelectableForObjectUiFactory) : () -> Unit {
    fun actionPerformed() {
        target.updateWidget()
    }

    override fun invoke() {
        actionPerformed()
    }
}

/*
 * Wraps a brush selector UI factory as a no-argument callback; invoking it refreshes the factory's
 * widget.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

internal class BrushSelectorUpdater(private val factory: DefaultBrushSettings_wrapperForInspector.DefaultBrushSelectable.BrushSelectorUiFactory) :
    Function0<Unit> {
    fun update() {
        factory.updateWidget()
    }

    override fun invoke() {
        update()
    }
}

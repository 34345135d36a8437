/*
 * Callback that refreshes the factory's widget, then repaints the canvas of its first value's
 * pack, if one exists.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

internal class UpdateWidgetAndRepaintAction(
    private val factory: CFloatColorSelectableForFormUiFactory,
) : () -> Unit {
    override fun invoke() {
        factory.updateWidget()

        (factory.values.firstOrNull() as AFloatColorSelectableForForm?)
            ?.wrap
            ?.pack
            ?.repaintCanvas()
    }
}

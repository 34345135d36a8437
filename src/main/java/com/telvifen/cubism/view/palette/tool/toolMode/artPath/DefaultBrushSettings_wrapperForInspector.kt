package com.telvifen.cubism.view.palette.tool.toolMode.artPath

/**
 * Shows the default brush of new art paths in the inspector: a [DefaultBrushSelectable] is a
 * property whose value is picked from the brushes of the model in a selector made by
 * [DefaultBrushSelectable.BrushSelectorUiFactory].
 */
abstract class DefaultBrushSettings_wrapperForInspector {

    /**
     * A property type the inspector shows as a brush selector rather than as plain text.
     */
    interface DefaultBrushSelectable {
        /** The brushes the selector offers. */
        fun brushNames(): List<String>

        /** The brush chosen. */
        var selectedBrushName: String?

        /**
         * Keeps the selector of [selectable] in step with its brushes: [updateWidget] reads the
         * brushes again and hands them, with the one chosen, to [show].
         */
        class BrushSelectorUiFactory(
            private val selectable: DefaultBrushSelectable,
            private val show: (names: List<String>, selected: String?) -> Unit
        ) {
            // Reads the brushes anew on every call, so a changed brush list shows. A null choice
            // is passed on as it is.
            fun updateWidget() {
                show(selectable.brushNames(), selectable.selectedBrushName)
            }
        }
    }
}

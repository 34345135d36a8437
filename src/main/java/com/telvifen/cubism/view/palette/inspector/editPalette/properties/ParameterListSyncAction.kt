/*
 * Acts as a callback over a list of parameter sources: each call rewrites the factory's text field
 * from the list, and only a changed text leads to a canvas repaint and a change event.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.type.CollectionUtil
import com.telvifen.ui.event.AdjustmentPhase

/**
 * Writes the IDs of the given parameters into the factory's text field and,
 * when the text changed, repaints the canvas and sends a change event.
 */
internal class ParameterListSyncAction(
    private val factory: IdListStringUiFactory,
    private val bridge: ParameterListModel,
    private val source: CModelSource,
) : (List<ACParameterControllableSource>) -> Unit {
    /**
     * Because the class implements the function type, an instance can be passed wherever a list
     * callback is expected.
     */
    override fun invoke(values: List<ACParameterControllableSource>) = applyParameterList(values)

    fun applyParameterList(values: List<ACParameterControllableSource>) {
        // The old text is kept so that a call which leaves the text as it was does nothing more.
        val beforeText = factory.textField.getText()
        factory.textField.setText(
            if (values.isNotEmpty()) {
                // For example, two sources with IDs A and B give "A , B"; an empty list clears the
                // field.
                values.joinToString(" , ") { ParameterIdMapper.toIdString(it) }
            } else {
                ""
            }
        )

        if (factory.textField.getText() != beforeText) {
            // The factory must hold at least one value, and its first value must be an
            // IdListEditable; otherwise first() or the cast throws.
            val canvas = (factory.getValues().first() as IdListEditable).getPack()
            canvas.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)

            if (factory.textField.getText() == beforeText) {
                bridge.parameters().let { current ->
                    val selected = factory.splitIdListText().mapNotNull { id ->
                        source.getObject(id)
                    }
                    CollectionUtil.replaceContents(current, selected)
                    bridge.applyChanges()
                }
            }
            // An unchanged text means no repaint and no event.
            factory.notifyChangeEvent(AdjustmentPhase.UPDATED_DIRECTLY)
        }
    }
}

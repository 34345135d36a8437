/*
 * Inspector panel that shows and edits the original-shape data of all selected deformers at once.
 * Its getters map the inspector's current values to deformers and then to their shapes, so the
 * lists are rebuilt on each access. revalidate sets the checkbox and the read-only status text
 * from those shapes; it runs at construction and on each updateWidget, which then narrows
 * enablement by inspector state. Toggling the checkbox writes the new flag to every non-null
 * shape, between a begin event and a change event.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.InspectorFactory
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.util.allSameBy

/**
 * [ACDeformerOriginalShape]を編集するためのInspectorです。
 */
@InspectableClass
internal class DeformerOriginalShapeWidgetUI : AInspectableUiFactory<DeformerOriginalShapeWidget>() {

    val deformers: List<ACDeformer>
        get() = values.map { it.wrapper.obj }

    private val originalShapes : List<ACDeformerOriginalShape?>
        get() = deformers.map {
            DeformerOriginalShapeHandler.DeformerOriginalShapeAccess.originalShapeOf(it.source) }

    private val nonNullShapes: List<ACDeformerOriginalShape>
        get() = originalShapes.filterNotNull()

    private val autoRefreshIsAvailable
        = CCheckBox(Messages.instance.translate("CUBI-1318"))

    val state = CTextField()

    public override val widget = CVBox()

    override val isFormAnimationLockSupported: Boolean = true

    init{

        // The controls are filled from the current selection before the listener is attached and
        // the layout is built.
        revalidate()

        autoRefreshIsAvailable.addOnAction {
            // The begin event comes before any shape is changed and the change event after the
            // loop, so the inspector sees one edit for the whole selection.
            inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)

            // An indeterminate (null) checkbox state counts as false.
            val newValue = autoRefreshIsAvailable.isChecked == true
            nonNullShapes.forEach {
                it.autoRefreshIsAvailable = newValue
            }

            inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        }

        widget.apply {
            +state
            +autoRefreshIsAvailable
        }
    }

    private fun revalidate(){
        // True when the selection is empty or any deformer lacks a shape or has an unavailable
        // one. For example, two deformers where one has no shape gives true, so the checkbox is
        // set to null and disabled.
        val isSelectedOnlyOneOrNothingShape = originalShapes.any{ it == null || it.isAvailable == false}
                || originalShapes.isEmpty()

        if(isSelectedOnlyOneOrNothingShape){
            autoRefreshIsAvailable.isChecked = null
            autoRefreshIsAvailable.isEnabled = false

        }else {
            // With every shape usable, a shared flag is shown as checked or unchecked. Mixed flags
            // show null but stay enabled, so one click sets all of them.
            if (allSameBy(nonNullShapes, AutoRefreshIsAvailableOf)) {
                autoRefreshIsAvailable.isChecked = nonNullShapes.first().autoRefreshIsAvailable
                autoRefreshIsAvailable.isEnabled = true

            } else {
                autoRefreshIsAvailable.isChecked = null
                autoRefreshIsAvailable.isEnabled = true
            }
        }

        state.isEditable = false

        var newText = "--"

        // The checks run in order. If no shape is available, the translated message is shown. A
        // missing or unavailable shape, a differing update time or a differing creation method
        // gives "--". Otherwise the first shape's time and creation method are shown.
        if (originalShapes.none{it != null && it.isAvailable}){
            newText = Messages.instance.translate("CUB3-4040")
        }else if (isSelectedOnlyOneOrNothingShape){
            newText = "--"
        }else if (!allSameBy(nonNullShapes, UpdatedTimeStringOf)
            || !allSameBy(nonNullShapes, CreationMethodOf)) {
            newText = "--"
        }else{
            val shape = nonNullShapes.first()
            newText = "${shape.updatedTimeString()} (${shape.creationMethod.displayName()})"
        }

        // The text is assigned only when it differs, so an unchanged value is not written again.
        if (state.text != newText){
            state.text = newText
        }
    }


    override public fun updateWidget() {
        revalidate()

        // This local shadows the property. It is true only when the inspector's form animation
        // lock is on and InspectorFactory reports validation.
        val isFormAnimationLockSupported =
                inspector.formAnimationLock && InspectorFactory.isValidating()
        val enabled = inspector.isEnabled && inspector.isEditable

        // This ANDs with the state revalidate just set, so a checkbox disabled for a missing or
        // unavailable shape stays disabled.
        autoRefreshIsAvailable.isEnabled =
                autoRefreshIsAvailable.isEnabled && enabled && !isFormAnimationLockSupported
        state.isEnabled = enabled && !isFormAnimationLockSupported
    }

    /**
     * These are key selectors for allSameBy. They compare shapes by the flag, the update time
     * string and the creation method, in that order.
     */
    private object AutoRefreshIsAvailableOf : (ACDeformerOriginalShape) -> Any?{
        override fun invoke(p1: ACDeformerOriginalShape): Any? {
            return p1.autoRefreshIsAvailable
        }
    }

    private object UpdatedTimeStringOf : (ACDeformerOriginalShape) -> Any?{
        override fun invoke(p1: ACDeformerOriginalShape): Any? {
            return p1.updatedTimeString()
        }
    }

    private object CreationMethodOf : (ACDeformerOriginalShape) -> Any?{
        override fun invoke(p1: ACDeformerOriginalShape): Any? {
            return p1.creationMethod
        }
    }
}

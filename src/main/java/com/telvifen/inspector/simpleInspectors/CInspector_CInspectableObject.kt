package com.telvifen.inspector.simpleInspectors

import com.telvifen.doc.IEditMode
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.undo.GroupUndo

/**
 * [AInspectableObject] のインスペクタ: it shows the UI that the first object makes
 * ([AInspectableObject.createInspectableUi]) for all the objects; the UI reports its edits through
 * this inspector.
 */
class CInspector_CInspectableObject<T>(val def: CInspectableObjectDef? = null) : CInspectorBase<T>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /** The undo the current edit records into (set by UIs that nest inspectors). */
    var currentUndo: GroupUndo? = null

    /** The edit mode the edits are made in. */
    var editMode: IEditMode? = null

    private var factory: AInspectableUiFactory<T>? = null

    private val holder = CBorderPane()

    override fun createControl(): CWidget = holder

    @Suppress("UNCHECKED_CAST")
    override fun showValues(values: List<T>) {
        control
        // The UI is made once, from the first object; later value lists reuse it whatever their
        // objects are.
        val f = factory ?: (values.firstOrNull() as? AInspectableObject)?.let { obj ->
            (obj.createInspectableUi() as AInspectableUiFactory<T>).also {
                // Lets the UI report its edits through this inspector's events.
                it.inspector = this
                factory = it
                holder.center = it.widget
                holder.revalidate()
            }
        } ?: return
        f.values = values
    }

    /** The UI shows the values and its own enabled state ([AInspectableUiFactory.updateWidget]). */
    override fun applyState() {
        // Replaces disabling the control: the holder stays enabled and the UI sets its own state;
        // before the UI exists this does nothing.
        factory?.updateWidget()
    }
}

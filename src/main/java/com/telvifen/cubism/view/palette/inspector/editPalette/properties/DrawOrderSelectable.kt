/*
 * Inspector item for an object's draw order, shown through DrawOrderSelectableUiFactory, with an
 * edit-limit check.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.InspectableClass
import unnamed.EditLockPolicy

@InspectableClass
class DrawOrderSelectable(
    val wrap: ParameterControllable_wrapperForInspector,
) : AInspectableObject() {
    override fun createInspectableUi(): DrawOrderSelectableUiFactory {
        return DrawOrderSelectableUiFactory()
    }

    /**
     * True if modeling is edit-locked for the pack, or the morph target set limits this wrapper.
     */
    val isExtraEditLimited: Boolean
        get() = EditLockPolicy.isModelingEditLocked(wrap.pack) || wrap.obj.source.keyformMorphTargetSet.isExtraEditLimited(wrap)
}

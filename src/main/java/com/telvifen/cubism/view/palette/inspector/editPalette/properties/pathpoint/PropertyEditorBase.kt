/*
 * Common base for inspector properties: subclasses supply a normal editor, a morph-target editor
 * and a support flag. resolveFor picks which editor is used.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.MorphTargetEditor
import unnamed.EditLockPolicy

abstract class PropertyEditorBase {
    protected abstract val normalParameter: EditLockPolicy
    protected abstract val morphTargetParameter: MorphTargetEditor
    protected abstract val isMorphTargetSupported: Boolean

    /**
     * min, max and suffix always come from the normal editor, even when resolveFor would return
     * the morph-target editor.
     */
    val min: Float
        get() = normalParameter.min()

    val max: Float
        get() = normalParameter.max()

    val suffix: String
        get() = normalParameter.suffix()

    /**
     * Both conditions must hold to get the morph-target editor. For example, with the support flag
     * false, the normal editor is returned even while a morph target is active.
     */
    fun resolveFor(wrapper: ParameterControllable_wrapperForInspector): EditLockPolicy {
        return if (isMorphTargetSupported && wrapper.isAnyMorphTargetActiveOnModelingView()) {
            morphTargetParameter
        } else {
            normalParameter
        }
    }
}

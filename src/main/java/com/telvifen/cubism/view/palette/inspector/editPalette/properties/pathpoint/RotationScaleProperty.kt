/*
 * Scale property for a rotation deformer, with morph-target editing enabled. The morph-target
 * editor wraps the normal scale editor, so the normal one must be initialized first.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.ScaleMorphTargetEditor

class RotationScaleProperty : PropertyEditorBase() {
    protected final override val normalParameter = RotationDeformer_wrapperForInspector.ScaleEditor()
    protected final override val morphTargetParameter = ScaleMorphTargetEditor(normalParameter)
    override val isMorphTargetSupported = true
}

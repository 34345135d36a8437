/*
 * Angle property for a rotation deformer, with morph-target editing enabled. The normal editor is
 * declared before the morph-target editor because the morph-target editor wraps it.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.AngleMorphTargetEditor

class AngleEditorProperty : PropertyEditorBase() {
    protected final override val normalParameter = RotationDeformer_wrapperForInspector.AngleEditor()
    protected final override val morphTargetParameter = AngleMorphTargetEditor(normalParameter)
    override val isMorphTargetSupported = true
}

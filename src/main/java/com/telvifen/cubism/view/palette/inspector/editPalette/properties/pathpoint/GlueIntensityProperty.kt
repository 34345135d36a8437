/*
 * Intensity property for a glue, with morph-target editing enabled. The morph-target editor wraps
 * the normal intensity editor, so their order of declaration must stay as it is.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.Glue_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.IntensityMorphTargetEditor

class GlueIntensityProperty : PropertyEditorBase() {
    protected final override val normalParameter = Glue_wrapperForInspector.IntensityEditor()
    protected final override val morphTargetParameter = IntensityMorphTargetEditor(normalParameter)
    override val isMorphTargetSupported = true
}

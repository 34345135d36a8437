/*
 * Path-point slot property built on a plain ValueEditor, with a property morph-target editor that
 * wraps it. Morph-target editing is enabled.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.properties.ValueEditor
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.PropertyMorphTargetEditor

class PathPointSlotProperty : PropertyEditorBase() {
    protected final override val normalParameter = ValueEditor()
    protected final override val morphTargetParameter = PropertyMorphTargetEditor(normalParameter)
    override val isMorphTargetSupported = true
}

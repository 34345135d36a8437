/*
 * Vertex property for one path point. The normal and the morph-target editor both get the same
 * control point GUID, and the morph-target editor also wraps the normal one.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.properties.ParamPointEditor
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.PointGuidMorphTargetEditor
import com.telvifen.type.CArtPathPointGuid

class PathPointVertexProperty(ctrlPtId: CArtPathPointGuid) : PathPointEditorBase(ctrlPtId) {
    protected final override val normalParameter = ParamPointEditor(ctrlPtId)
    protected final override val morphTargetParameter = PointGuidMorphTargetEditor(normalParameter, ctrlPtId)
    override val isMorphTargetSupported = true
}

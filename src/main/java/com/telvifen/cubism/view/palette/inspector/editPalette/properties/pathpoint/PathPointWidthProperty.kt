/*
 * Width property for one path point. The ignore-width callback goes only to the LimitedEditor. The
 * morph-target editor gets that editor and the same control point GUID, and morph targets are
 * supported.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.cubism.view.palette.inspector.editPalette.properties.LimitedEditor
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.LimitedGuidMorphTargetEditor
import com.telvifen.type.CArtPathPointGuid

class PathPointWidthProperty(
    ctrlPtId: CArtPathPointGuid,
    getIgnoreWidth: () -> Boolean,
) : PathPointEditorBase(ctrlPtId) {
    protected final override val normalParameter = LimitedEditor(ctrlPtId, getIgnoreWidth)
    protected final override val morphTargetParameter = LimitedGuidMorphTargetEditor(normalParameter, ctrlPtId)
    override val isMorphTargetSupported = true
}

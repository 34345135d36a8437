/*
 * Base for path-point property editors that take a control point GUID and keep it in a private
 * field.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint

import com.telvifen.type.CArtPathPointGuid

abstract class PathPointEditorBase(ctrlPtId: CArtPathPointGuid) : PropertyEditorBase() {
    private val pointId = ctrlPtId
}

package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.view.palette.inspector.editPalette.properties.ControlPointBase
import com.telvifen.type.CArtPathPointGuid

/**
 * Base class for keyform morph target editors that also hold a path point GUID.
 * Wraps an original [ControlPointBase] property editor and delegates its core behaviors to it.
 *
 * @property owner Original property editor that is being wrapped.
 * @property guid GUID of the path point this editor was created for.
 */
abstract class GuidMorphTargetEditor(private val owner: ControlPointBase, private val guid: CArtPathPointGuid) :
    MorphTargetEditor(owner) {
    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying [ControlPointBase] instance.
     */
    override fun getDelegate(): ControlPointBase = owner
}

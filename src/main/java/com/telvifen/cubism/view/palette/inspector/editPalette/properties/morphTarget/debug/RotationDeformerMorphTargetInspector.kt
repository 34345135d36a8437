/*
 * Holds one rotation deformer morph-target inspectable, built from the given wrapper, as the
 * object the inspector displays.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.InspectableClass

/**
 * [CRotationDeformer]のモーフターゲットインスペクタ。
 *
 */
@InspectableClass
class RotationDeformerMorphTargetInspector(
    wrap: RotationDeformer_wrapperForInspector
) {

    @CInspectableObjectDef(hideLabel = true)
    val inspectable = RotationDeformerMorphTargetInspectable(wrap)
}

/*
 * Holds one warp deformer morph-target inspectable, built from the given wrapper, as the object
 * the inspector displays.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.WarpDeformer_wrapperForInspector
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.InspectableClass

/**
 * [CWarpDeformer]のモーフターゲットインスペクタ。
 *
 */
@InspectableClass
class WarpDeformerMorphTargetInspector(
    wrap: WarpDeformer_wrapperForInspector
) {

    @CInspectableObjectDef(hideLabel = true)
    val inspectable = WarpDeformerMorphTargetInspectable(wrap)
}

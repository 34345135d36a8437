package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.Deformer_wrapperForInspector
import com.telvifen.inspector.InspectableClass

/**
 * デフォーマのモーフターゲットインスペクタブル.
 */
@InspectableClass
abstract class ADeformerMorphTargetInspectable(
    override val wrap: Deformer_wrapperForInspector
) : AParameterControllableMorphTargetInspectable(wrap)

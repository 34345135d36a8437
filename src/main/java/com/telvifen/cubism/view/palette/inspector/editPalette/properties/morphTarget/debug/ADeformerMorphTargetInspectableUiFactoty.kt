package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.inspector.InspectableClass

/**
 * デフォーマのモーフターゲットのインスペクタブルUI: the sections of the forms of a deformer.
 */
@InspectableClass
abstract class ADeformerMorphTargetInspectableUiFactoty(
    override val obj: ACDeformer
) : AParameterControllableMorphTargetInspectableUiFactory(obj)

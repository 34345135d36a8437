/*
 * Presents a rotation deformer wrapper as a morph-target inspectable whose UI is a
 * RotationDeformerMorphTargetInspectableUiFactory built for the wrapped deformer.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.inspector.InspectableClass

/**
 * RotationDeformerのモーフターゲットインスペクタブル。
 *
 */
@InspectableClass
class RotationDeformerMorphTargetInspectable(
    override val wrap: RotationDeformer_wrapperForInspector
) : ADeformerMorphTargetInspectable(wrap) {

    /**
     * UIファクトリの生成
     */
    override fun createInspectableUi(): RotationDeformerMorphTargetInspectableUiFactory {
        // Each call creates a new factory from the wrapper's obj.
        return RotationDeformerMorphTargetInspectableUiFactory(wrap.obj)
    }
}

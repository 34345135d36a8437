/*
 * Presents a warp deformer wrapper as a morph-target inspectable whose UI is a
 * WarpDeformerMorphTargetInspectableUiFactory built for the wrapped deformer.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.WarpDeformer_wrapperForInspector
import com.telvifen.inspector.InspectableClass

/**
 * WarpDeformerのモーフターゲットインスペクタブル。
 *
 */
@InspectableClass
class WarpDeformerMorphTargetInspectable(
    override val wrap: WarpDeformer_wrapperForInspector
) : ADeformerMorphTargetInspectable(wrap) {

    /**
     * UIファクトリの生成
     */
    override fun createInspectableUi(): WarpDeformerMorphTargetInspectableUiFactory {
        // Each call creates a new factory from the wrapper's obj.
        return WarpDeformerMorphTargetInspectableUiFactory(wrap.obj)
    }
}

/*
 * Inspectable object that carries one deformer's inspector wrapper. DeformerOriginalShapeWidgetUI
 * reads this wrapper from each selected widget to reach the deformer, and it builds the editing
 * controls.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import com.telvifen.cubism.view.palette.inspector.editPalette.Deformer_wrapperForInspector
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.InspectableClass

/**
 * [ACDeformerOriginalShape]を編集するためのInspectorとUIをまとめたものです。
 */
@InspectableClass
internal class DeformerOriginalShapeWidget (val wrapper: Deformer_wrapperForInspector) :
                                        AInspectableObject() {

    override fun createInspectableUi(): DeformerOriginalShapeWidgetUI {
        return DeformerOriginalShapeWidgetUI()
    }
}

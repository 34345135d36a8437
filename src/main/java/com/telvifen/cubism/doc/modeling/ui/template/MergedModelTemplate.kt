/*
 * Builds a template from an art-mesh-only copy of an original model, then merges edited template
 * drawables back into a base model. Since the constructor is private, callers go through create,
 * which makes the reduced copy and passes both sources on. merge forwards to a ModelMerger that
 * holds both sources for the template's whole lifetime.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.ui.template.merge.ModelMerger
import com.telvifen.cubism.doc.modeling.ui.template.merge.TemplateMergeSetting
import com.telvifen.type.CDrawableGuid
import com.telvifen.undo.GroupUndo

/**
 * モデル結合用のテンプレートモデル
 */
class MergedModelTemplate private constructor(originalModelSource: CModelSource, editableModelSource: CModelSource) :
    ModelTemplate(editableModelSource, null, modelName = editableModelSource.name, drawWidth =1500, drawScale = 2f) {

    /**
     * The editable copy is passed first and the original second, matching the argument order of
     * ModelMerger's constructor.
     */
    private val merger = ModelMerger(editableModelSource, originalModelSource)

	companion object {
        /** テンプレート編集に使うモデルを作成 */
        fun create(original: CModelSource, templateDrawables: List<CDrawableGuid>): MergedModelTemplate {
            // Only the listed drawables are used to build the editable copy.
            val mergedSource = ModelMerger.createArtMeshOnlyModel(original, templateDrawables)
            return MergedModelTemplate(original, mergedSource)
        }
    }


	/** テンプレートをベースモデルに融合 */
    fun merge(undo: GroupUndo, templateDrawables: List<CDrawableGuid>, setting: TemplateMergeSetting): CModelSource {
        return merger.mergeModels(undo, templateDrawables, setting)
    }
}

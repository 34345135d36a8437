/*
 * Finds objects with mask problems in a model source. It flags objects that name masks the model
 * does not have, and export clippers that are hidden, sit under a sketch part, or can lose shape
 * outside their keyed range. getProblemClippers merges both lists.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.type.CDrawableGuid

/**
 * クリッピング（マスク）の設定の問題を探す。
 */
object ClippingAnalyzer {
    /** [source] がマスクに使っている描画オブジェクトの GUID */
    private fun clipGuidsOf(source: ACParameterControllableSource): List<CDrawableGuid> = when (source) {
        is ACDrawableSource -> source.clipGuidList
        is CPartSource -> source.clipGuidList
        is CAliasSource -> source.clipGuidList
        else -> emptyList()
    }

    /** モデルに無い描画オブジェクトをマスクに指定しているオブジェクト */
    fun getMissingMaskReferences(modelSource: CModelSource): List<ACParameterControllableSource> =
        modelSource.allObjects.filter { obj -> clipGuidsOf(obj).any { modelSource.getDrawableSource(it) == null } }

    /**
     * 問題のあるマスクとその使い手: 非表示・下書きパーツの下にあるマスク、パラメータの範囲の一部にしか
     * キーが無い（範囲の外で形を失う）マスク、モデルに無いマスクを指定しているオブジェクト。
     */
    fun getProblemClippers(modelSource: CModelSource): List<ACParameterControllableSource> {
        // One of the three conditions is enough for a clipper to count.
        val clippers = modelSource.getExportClippers().filter { clipper ->
            !clipper.isVisibleInHierarchy() || clipper.getAllParents().any { it.isSketch } || clipper.getCanOutsideInAllHierarchy()
        }
        // distinct keeps the first occurrence, so clippers come first and then objects with
        // missing references.
        return (clippers + getMissingMaskReferences(modelSource)).distinct()
    }
}

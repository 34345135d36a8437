/*
 * Immutable list of rotation deformers, one Entry per deformer. of keeps the input order and turns
 * an empty list into an empty pool.
 */
package com.telvifen.cubism.doc.model.affecter.glue.weight

import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer

/**
 * 重みを求める相手の回転デフォーマの集まり。
 */
class ClippingMaskPool(val entries: List<Entry>) {

    /** 重みを求める相手の回転デフォーマ（[WeightCalculator] が軸からの距離で重みを付ける） */
    class Entry(val deformer: CRotationDeformer)

    companion object {
        /** [deformers] それぞれの項目 */
        fun of(deformers: List<CRotationDeformer>): ClippingMaskPool = ClippingMaskPool(deformers.map { Entry(it) })
    }
}

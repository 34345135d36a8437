/*
 * Applies a warp grid change: it records the change on the source, then asks the model source to
 * rebuild instances. Non-warp sources are ignored.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource

/**
 * ワープデフォーマの操作。
 */
object WarpDeformerUtil {

    /**
     * ワープデフォーマ [source] の格子の変更をモデルに反映する（インスタンスを作り直し、子を
     * 新しい格子で変形させる）。ワープデフォーマでなければ何もしない。
     */
    fun applyWarp(source: ACDeformerSource) {
        if (source !is CWarpDeformerSource) return
        source.setUpdatedFlag()
        // Skipped when the source has no model source.
        source._modelSource?.updateModelInstances()
    }
}

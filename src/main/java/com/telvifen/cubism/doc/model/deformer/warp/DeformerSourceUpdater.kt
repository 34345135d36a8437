/*
 * Sends a changed source to the right notification: a warp source records a grid change through
 * setUpdatedFlag, and any other source only calls onModified.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource

/**
 * デフォーマのソースの設定（格子の分割数・円の半径など）を変えた後、それをインスタンスに伝える。
 */
object DeformerSourceUpdater {

    /**
     * [source] が変わったことを記録する。ワープデフォーマは格子の形が変わりうるので、
     * インスタンスを作り直させる。
     */
    fun update(source: ACDeformerSource) {
        if (source is CWarpDeformerSource) source.setUpdatedFlag() else source.onModified()
    }
}

/*
 * Applies a change to a deformer source in two steps. DeformerSourceUpdater.update records the
 * change first, and then the source's model source, when there is one, rebuilds its model
 * instances.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource

/**
 * デフォーマのソースへの変更を、モデルのインスタンスに反映する操作。
 */
object WarpSourceOperations {

    val instance get() = this

    /** [source] の変更を記録し、モデルのインスタンスを作り直す */
    fun execute(source: ACDeformerSource) {
        DeformerSourceUpdater.update(source)
        source._modelSource?.updateModelInstances()
    }
}

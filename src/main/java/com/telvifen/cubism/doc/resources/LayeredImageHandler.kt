/*
 * Edits a layered image's layer structure, returning each edit, already applied, as an undoable
 * step.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.undo.ACUndoable
import com.telvifen.undo.LambdaUndo

/**
 * レイヤー画像のレイヤー構成の編集（Undo つき）。
 */
class LayeredImageHandler(val layeredImage: CLayeredImage) {

    /**
     * [parent] から [entry] を外す（実行済みの Undo を返す。Undo で元の位置に戻る）。
     */
    fun removeLayerEntry(parent: CLayerGroup, entry: ACLayerEntry): ACUndoable {
        val index = parent.removeChild(entry)
        // The undo lambda puts the entry back at the captured index; the second lambda removes it
        // again.
        return LambdaUndo("Remove Layer", entry, { parent.addChild(it, index) }, { parent.removeChild(it) })
    }
}

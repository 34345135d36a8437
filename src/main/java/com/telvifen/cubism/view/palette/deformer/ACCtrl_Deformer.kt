package com.telvifen.cubism.view.palette.deformer

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.type.Guid
import javax.swing.JTree

/**
 * デフォーマパレットの操作口: the tree of the deformer palette and its rows.
 */
abstract class ACCtrl_Deformer {

    /** The tree of the palette. */
    interface TreePanel {
        /**
         * JTree row indexes change as nodes open and close, so a row number holds only until the
         * next expand or collapse.
         */
        fun getTree(): JTree

        /** Shows only [deformers] (with what is under them) at the top of the tree. */
        fun updateDeformerList(deformers: List<ACDeformerSource>)
    }

    abstract fun getTreePanel(): TreePanel

    /** The row shown for the object [guid], -1 when it has none. */
    abstract fun getRowIndex(guid: Guid): Int
}

package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.view.palette.parts.PartsPalette

/**
 * パーツの移動操作: gives the rows being moved in the parts palette (its selected rows).
 */
open class PartsTransferHandler(private val palette: PartsPalette) {

    /** The nodes being moved: the selected rows. */
    fun getSelectedParts(): List<PartsTreeNode> = palette.treeTableView?.selectedNodes ?: emptyList()
}

/*
 * Sets up the parts tree table on a PartsCheckTable and styles the two columns PartsTreeTableModel
 * appends: the overlap column shares one renderer for its header and cells, and the draw-order
 * column gets a fixed width.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.ui.treeTable.CTreeTable
import com.telvifen.ui.treeTable.TreeTableModel
import com.telvifen.util.ResourceUtils

class CPartsTreeTable(model: TreeTableModel) : CTreeTable(model, PartsCheckTable()) {

    init {

        // setting cell renderer
        OverlapCellRenderer("Overlap").let { renderer ->
            getJTable().columnModel.getColumn(PartsTreeTableModel.overlapColumnIndex).apply {
                headerRenderer = renderer
                cellRenderer = renderer
                sizeWidthToFit()
            }
        }

        getJTable().columnModel.getColumn(PartsTreeTableModel.drawOrderColumnIndex).apply {
            // Equal preferred, max and min widths pin the column so it cannot be resized: 40 when
            // isMacFlagN is set, else 35.
            preferredWidth = if (ResourceUtils.isMacFlagN) 40 else 35
            maxWidth = if (ResourceUtils.isMacFlagN) 40 else 35
            minWidth = if (ResourceUtils.isMacFlagN) 40 else 35

        }

    }

}

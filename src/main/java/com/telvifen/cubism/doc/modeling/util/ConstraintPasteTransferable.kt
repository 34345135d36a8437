/*
 * Carries dragged items and their source list for drag and drop within ConstraintPasteDialog, and
 * offers only that dialog's data flavor.
 */
package com.telvifen.cubism.doc.modeling.util

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

class ConstraintPasteTransferable(
        private val items: List<*>?,
        private val dndList: ConstraintPasteDialog.DnDList) : Transferable {

    override fun getTransferDataFlavors(): Array<DataFlavor> {
        return arrayOf(ConstraintPasteDialog.DnDTransfer.dataFlavor())
    }

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
        return ConstraintPasteDialog.DnDTransfer.dataFlavor() == flavor
    }

    /**
     * Any other flavor, or a null items list, throws UnsupportedFlavorException, so TransferData
     * never receives null.
     */
    override fun getTransferData(flavor: DataFlavor): Any {
        if (isDataFlavorSupported(flavor) && items != null) {
            return ConstraintPasteDialog.DnDTransfer.TransferData(dndList, items)
        } else {
            throw UnsupportedFlavorException(flavor)
        }
    }

}

/*
 * Returns the files carried by a tree transfer, read from the transfer info's underlying transfer
 * support; the list may be null.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.ui.event.filedrop.transferFiles
import com.telvifen.ui.tree.a.TransferInfo
import java.io.File

class SelectedFileProvider(private val transferInfo: TransferInfo<com.telvifen.inspector.inspectorTree.TreeItem>) {

    fun getFiles(): List<File>? {
        val transferable = transferInfo.jTransferSupport
        return transferable.transferFiles()
    }
}

/*
 * Shows one template file as a labelled row; dragging it starts a copy drag-and-drop that carries
 * the file as a one-item Java file list.
 */
package com.telvifen.cubism.view.palette.template.ui

import com.telvifen.cubism.view.palette.template.PaletteResources
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JComponent
import javax.swing.TransferHandler

/**
 * テンプレートの行: a template file of the library; dragging the row carries the file (to be
 * dropped on a track of the timeline).
 */
class TemplateRowWidget(val file: File) : CHBox() {

    init {
        padding = CInsets(2, 4, 2, 4)
        add(CLabel(file.nameWithoutExtension, PaletteResources.motionIcon))
        toolTipText = file.path
        val c = jComponent
        // Must be set here, because mouseDragged reads the handler back from the event's component
        // rather than holding the file itself.
        c.transferHandler = FileTransferHandler(file)
        c.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                (e.source as JComponent).transferHandler.exportAsDrag(e.source as JComponent, e, TransferHandler.COPY)
            }
        })
    }

    /** Carries [file] as a file list. */
    private class FileTransferHandler(private val file: File) : TransferHandler() {
        /**
         * Offers only COPY, the same action that exportAsDrag asks for.
         */
        override fun getSourceActions(c: JComponent?): Int = COPY

        override fun createTransferable(c: JComponent?): Transferable = object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = flavor == DataFlavor.javaFileListFlavor
            // Returns the one-file list for any flavor asked; the only flavor offered is
            // javaFileListFlavor.
            override fun getTransferData(flavor: DataFlavor?): Any = listOf(file)
        }
    }
}

/*
 * Saves the builder's current document as a .cx XML file and deletes the widgets held in a shared
 * buffer. saveDocument chooses between asking for a path and writing to the file the document
 * already has. saveToFile serializes the document content, records the file on the document, and
 * then reveals it in the file manager. clearWidgets detaches every buffered widget from its
 * parent, empties the buffer and asks the host controller to redraw.
 */
package com.telvifen.uibuilder.doc

import app.text.Messages
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CWidget
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.uibuilder.actions.CommandHandler
import com.telvifen.uibuilder.context.BuilderContext
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.io.File
import java.util.ArrayList

class DocumentController(private val parent: CommandHandler,
                         private val host: BuilderContext) : CommandHandler {
    @get:JvmName("documentValue")
    val document = UBDocument()

    private val widgetBuffer = DocWidgetBuffer()

    override fun onInit() {
    }

    fun getDocument(): UBDocument {
        return document
    }

    /**
     * A document with no file prompts for one on its first save. saveToFile then stores that file
     * on the document, so later calls write straight to it.
     */
    fun saveDocument() {
        val file = document.file
        if (file == null) {
            chooseAndSave()
        } else {
            saveToFile(file)
        }
    }

    override fun performCommand2(name: String) {
    }

    fun getWidgetBuffer(): DocWidgetBuffer {
        return widgetBuffer
    }

    fun chooseAndSave() {
        val fileChooser = FileChooser.createChooser()
        fileChooser.setMultiSelectionEnabled(false)

        val filter = ExtensionFileFilter(Messages.identity("CX GUIファイル(.cx)"),
                                         ".cx", ".cx")
        fileChooser.setFileFilters(arrayOf(filter))
        // When the dialog returns null, the method ends without writing anything.
        val dst = fileChooser.showOpenDialog() ?: return
        saveToFile(dst)
    }

    /**
     * Ordered list of widgets that keeps duplicates. select and clearSelection are aliases of add
     * and clear, and selectedWidgets exposes the same list.
     */
    class DocWidgetBuffer {
        private val widgets = ArrayList<CWidget>()

        fun getWidgets(): ArrayList<CWidget> { return widgets }

        /** 選択中のウィジェット (clearWidgets で削除される対象) */
        val selectedWidgets: List<CWidget>
            get() = widgets

        fun select(w: CWidget) = add(w)

        fun clearSelection() = clear()

        fun add(w: CWidget) {
            widgets.add(w)
        }

        fun addAll(ww: ArrayList<CWidget>) {
            widgets.addAll(ww)
        }

        fun clear() {
            widgets.clear()
        }
    }

    fun clearWidgets() {
        for (w in widgetBuffer.getWidgets()) {
            val parent = w.parent
            if (parent != null) {
                parent.remove(w)
            } else {
                AppLogger.error("failed to delete $w")
            }
        }
        // The buffer is emptied only after the loop, so the list is never changed while it is
        // being iterated. Widgets without a parent are dropped from it as well.
        widgetBuffer.clear()
        // When the host has no controller, both redraw calls are skipped.
        host.controller?.repaint()
        host.controller?.refreshAll()
    }

    fun saveToFile(dst: File) {
        FileUtil.writeText(dst, serialize(), "UTF-8")
        document.file = dst
        ResourceUtils.revealInFileManager(dst)
    }

    fun serialize(): String {
        val windowOrCanvas = document.content
        // A frame pane is temporarily unwrapped so that the frame itself is serialized
        val widget: AbstractSwingWidget = if (windowOrCanvas is CFrame.UBCFramePane) {
            windowOrCanvas.unwrapCFrame() as AbstractSwingWidget
        } else {
            windowOrCanvas as AbstractSwingWidget
        }

        val serializer = CxSerializer()
        serializer.write(widget)
        val xmlString = serializer.toXmlString()
        // Rewrapping after the XML string is built leaves the document content back in its pane
        // form.
        if (windowOrCanvas is CFrame.UBCFramePane) {
            windowOrCanvas.wrapCFrame()
        }
        return xmlString
    }

    companion object
}

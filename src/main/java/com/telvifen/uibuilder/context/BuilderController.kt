/*
 * Wraps a UiBuilder with shortcuts to the current document, its widget buffer, the canvas scroll
 * pane, the icons and the map, plus calls that refresh or repaint the views. Building one
 * registers it as the controller of the given BuilderContext, so it must be created before
 * anything reads context.controller.
 */
package com.telvifen.uibuilder.context

import com.telvifen.type.CCursor
import com.telvifen.type.CIcon
import com.telvifen.type.CMap
import com.telvifen.ui.container.CScrollPane
import com.telvifen.uibuilder.UiBuilder
import com.telvifen.uibuilder.doc.DocumentController
import com.telvifen.uibuilder.doc.UBDocument

class BuilderController(private val builder: UiBuilder, private val context: BuilderContext) {

    val document: UBDocument get() = builder.documentController.getDocument()
    val docHolder: DocumentController get() = builder.documentController
    val docView: DocumentController.DocWidgetBuffer get() = builder.documentController.getWidgetBuffer()

    val scrollPane: CScrollPane get() = builder.viewHolder.canvas.scrollPane

    /**
     * Scale is the layout config's limit, read through the context rather than the builder.
     */
    val scale: Int get() = context.frame.limit
    val iconMap: HashMap<String, CIcon> get() = builder.icons
    val map: CMap get() = builder.map


    companion object {}

    init {
        context.controller = this
    }

    fun setCursor(cursor: CCursor?) {
        builder.viewHolder.canvas.cursor = cursor
    }

    /**
     * Refreshes the canvas, outline and layout views in that order, while updateLayout touches
     * only the layout view.
     */
    fun refreshAll() {
        builder.viewHolder.canvas.refresh()
        builder.viewHolder.outline.refresh()
        builder.viewHolder.layout.refresh()
    }

    fun updateLayout() {
        builder.viewHolder.layout.update()
    }

    internal fun repaint() {
        builder.repaint()
    }
}

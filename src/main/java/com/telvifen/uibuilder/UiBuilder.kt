package com.telvifen.uibuilder

import com.telvifen.type.CIcon
import com.telvifen.type.CMap
import com.telvifen.uibuilder.doc.DocumentController
import com.telvifen.uibuilder.palette.UBHierarchyCtrl

/**
 * UIビルダー: the document being edited, the widget library and the panels of the builder's
 * window.
 */
interface UiBuilder {
    /** The document being edited. */
    val documentController: DocumentController

    /** The icons of the library items, by class name. */
    val icons: HashMap<String, CIcon>

    val layoutConfig: LayoutConfig

    /** The widget library (groups of library items). */
    val map: CMap

    val viewHolder: ViewHolder

    /** Paints the canvas again. */
    fun repaint()

    /** Refreshes the canvas, the outline and the property panel after the widget tree changed. */
    fun rebuild() {
        // This refreshes all three panels. The canvas and outline are the concrete controllers,
        // while layout may be any Panel.
        viewHolder.canvas.refresh()
        viewHolder.outline.refresh()
        viewHolder.layout.refresh()
    }

    /** A panel that shows the document or the selection. */
    interface Panel {
        fun refresh()

        /** The selection changed. */
        fun update() = refresh()
    }

    /** The panels of the builder: the canvas, the outline of the widgets and the property panel. */
    class ViewHolder(val canvas: UBCanvasCtrl, val outline: UBHierarchyCtrl, val layout: Panel)
}
